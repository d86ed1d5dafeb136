/*
 * Runs queued DownloadTask objects one at a time on a fixed thread pool. addDownloadTask appends
 * to a list that is guarded by synchronizing on it. The manager thread started in the constructor
 * takes the head of that list only after the previous task reports isOver, then executes it on the
 * pool. getInstance lazily creates the shared instance, and setStop ends the loop, after which the
 * pool is shut down.
 */
package com.calviren.dc.runnable;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 任务管理线程：从队列中依次取出任务，上一个任务结束后才执行下一个
 */
public class DownloadTaskManagerThread implements Runnable {
	private final int POOL_SIZE = 10;
	private final int SLEEP_TIME = 100;
	/**
	 * Static and volatile so that a setStop call from another thread is seen by the polling loop.
	 */
	private static volatile boolean isStop = false;
	private static DownloadTaskManagerThread downloadTaskManagerThread;
	private ExecutorService pool;
	private DownloadTask downloadTask;
	private LinkedList<DownloadTask> downloadTasks;

	private DownloadTaskManagerThread() {
		pool = Executors.newFixedThreadPool(POOL_SIZE);
		downloadTasks = new LinkedList<DownloadTask>();
		new Thread(this).start();
	}

	public static DownloadTaskManagerThread getInstance() {
		if (downloadTaskManagerThread == null) {
			downloadTaskManagerThread = new DownloadTaskManagerThread();
			isStop = false;
		}
		return downloadTaskManagerThread;
	}

	public void addDownloadTask(DownloadTask downloadTask) {
		synchronized (downloadTasks) {
			downloadTasks.addLast(downloadTask);
		}
	}

	public DownloadTask getDownloadTask() {
		synchronized (downloadTasks) {
			DownloadTask downloadTask = null;
			if (downloadTasks.size() > 0) {
				downloadTask = downloadTasks.removeFirst();
			}
			return downloadTask;
		}
	}

	public void setStop(boolean isStop) {
		DownloadTaskManagerThread.isStop = isStop;
		// Clearing the shared instance makes the next getInstance build a new manager with its own
		// pool and thread.
		downloadTaskManagerThread = null;
	}

	@Override
	public void run() {
		while (true) {
			if (isStop) {
				break;
			}
			// A task whose isOver never turns true holds back every later task, even though the
			// pool has ten threads.
			if (downloadTask == null || downloadTask.isOver()) {
				downloadTask = getDownloadTask();
				if (downloadTask != null) {
					pool.execute(downloadTask);
				} else {
					try {
						Thread.sleep(SLEEP_TIME);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
		if (isStop) {
			// shutdown lets running tasks finish but accepts no new ones.
			pool.shutdown();
		}
	}

}
