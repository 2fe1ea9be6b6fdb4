/* Stand-in for the PureIT utility library (se.pureit): a pool of worker threads. */
package se.pureit.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on at most max worker threads at a time; further jobs wait in a queue until a worker is free.
 * min workers are started at once; a worker idle for a minute ends. Workers are daemon threads, so they
 * never keep the program alive.
 */
public class ThreadPool
{
	private final ThreadPoolExecutor executor;

	public ThreadPool(int min, int max)
	{
		executor = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r ->
		{
			Thread t = new Thread(r, "ThreadPool worker");
			t.setDaemon(true);
			return t;
		});
		executor.allowCoreThreadTimeOut(true);
		for (int i = 0; i < min; i++)
		{
			executor.prestartCoreThread();
		}
	}

	/** Runs the job on a free worker, or queues it until one is free. */
	public void execute(Runnable job)
	{
		executor.execute(job);
	}
}
