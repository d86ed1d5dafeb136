/*
 * Reports a picture result: Success with a file URL, Failed with a message.
 */
package com.calviren.dc.listener;

/**
 * 图片返回回调接口
 *
 */
public interface PhotoCallBack {
	public void Success(String fileUrl);
	public void Failed(String error);
}
