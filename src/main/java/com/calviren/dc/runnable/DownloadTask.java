/*
 * Base queued task whose isOver flag the manager polls; run does nothing.
 */
package com.calviren.dc.runnable;

/**
 * 类说明：任务基类，由管理线程按顺序执行
 */
public class DownloadTask implements Runnable {


	private Boolean isOver = false;

	public boolean isOver(){
		return this.isOver;
	}
	@Override
	public void run() {

	}

}
