/*
 * Reports upload progress as bytes sent so far out of the total.
 */
package com.calviren.dc.upyun;

/**
 * 上传进度回调
 */
public interface ProgressListener {
	void transferred(long transferedBytes, long totalBytes);
}
