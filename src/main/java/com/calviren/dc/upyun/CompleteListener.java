/*
 * One callback for an upload's end. isComplete separates success from failure.
 */
package com.calviren.dc.upyun;

/**
 * 上传完成回调；result为服务器返回的json
 */
public interface CompleteListener {
	void result(boolean isComplete, String result, String error);
}
