/* Stand-in for the IDE IT crawler library (com.ideit.web): crawls webs with a pool of fetch threads. */
package com.ideit.web;

import com.ideit.job.JobController;
import com.ideit.job.JobEvent;
import com.ideit.job.JobListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/**
 * Holds one {@link Web} and runs the crawl jobs installed on it with a fixed number of fetch threads;
 * the threads serve the started jobs in the order they were started. Job and queue listeners are called
 * from the thread that changed the job, with the web locked: they must not wait for other threads.
 */
public class WebHandler
{
	private final Web web = new Web();
	private final Thread[] threads;
	private final List<CrawlController> jobs = new ArrayList<>();
	private final List<JobListener> jobListeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates a handler with numThreads fetch threads; {@link #start()} starts them.
	 */
	public WebHandler(int numThreads)
	{
		threads = new Thread[numThreads];
		for (int i = 0; i < numThreads; i++) {
			threads[i] = new Thread(this::work, "WebHandler-" + i);
			threads[i].setDaemon(true);
		}
	}

	public void start()
	{
		for (Thread t : threads) {
			t.start();
		}
	}

	public void addJobListener(JobListener l)
	{
		jobListeners.add(l);
	}

	public Web getWeb()
	{
		return web;
	}

	public Resource getOrigin()
	{
		return web.getOrigin();
	}

	/**
	 * Aborts the running jobs and empties the web, which starts anew from origin.
	 */
	public void setOrigin(Resource origin)
	{
		synchronized (web) {
			for (CrawlController job : new ArrayList<>(jobs)) {
				job.abort();
			}
			web.setOrigin(origin);
		}
	}

	/**
	 * Installs a crawl job from the web's origin and returns its controller (not started yet); the priority
	 * is not used, jobs are served in the order they were started.
	 * @throws WebException if the job does not start at the origin of the web.
	 */
	public JobController install(URLCrawlJob job, int priority, URLCrawlConfig config) throws WebException
	{
		if (job.getOrigin() == null || job.getOrigin() != web.getOrigin()) {
			throw new WebException("the job must start at the origin of the web: " + job.getOrigin());
		}
		return new CrawlController(this, job, config);
	}

	/**
	 * Returns the live tree of the web from origin (null for an empty tree) within a constraint and a depth
	 * (less than 1 for none). The tree is built and registered with the web locked, so that it misses no
	 * reference that a fetch thread adds meanwhile.
	 * @throws WebException if origin is not the origin of the web.
	 */
	public WebTree allocateWebTree(Resource origin, WebConstraint constraint, short depth) throws WebException
	{
		synchronized (web) {
			if (origin != null && origin != web.getOrigin()) {
				throw new WebException("not the origin of the web: " + origin);
			}
			WebTree tree = new WebTree(web, origin, constraint, depth);
			web.addTree(tree);
			return tree;
		}
	}

	/**
	 * Stops the updates of a tree.
	 */
	public void deallocateWebTree(WebTree tree)
	{
		web.removeTree(tree);
	}

	void addJob(CrawlController job)
	{
		jobs.add(job);
	}

	void removeJob(CrawlController job)
	{
		jobs.remove(job);
	}

	void fireJobEvent(BiConsumer<JobListener, JobEvent> method, JobEvent e)
	{
		for (JobListener l : jobListeners) {
			method.accept(l, e);
		}
	}

	/**
	 * A fetch thread: takes the next waiting resource of the first job that has one and fetches it.
	 */
	private void work()
	{
		try {
			while (true) {
				CrawlController job = null;
				Resource r;
				synchronized (web) {
					while (job == null) {
						for (CrawlController c : jobs) {
							if (c.hasWaiting()) {
								job = c;
								break;
							}
						}
						if (job == null) {
							web.wait();
						}
					}
					r = job.take();
				}
				job.process(r);
			}
		} catch (InterruptedException e) {
			// the thread ends
		}
	}
}
