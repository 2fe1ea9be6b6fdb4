/* Stand-in for the IDE IT crawler library (com.ideit.web): the running state of a crawl job. */
package com.ideit.web;

import com.ideit.job.JobController;
import com.ideit.job.JobEvent;
import com.ideit.job.JobListener;
import com.ideit.job.QueueEvent;
import com.ideit.job.QueueListener;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The queue of an installed crawl job. A resource is queued when it is reached within the constraint and
 * the depth: links (types 0-2) of a page at depth d lead to depth d + 1, its inlined resources (type 3)
 * stay at depth d; a shorter way found later lowers the depth. The state is kept with the web locked.
 */
class CrawlController implements JobController
{
	private final WebHandler handler;
	private final Web web;
	private final URLCrawlJob job;
	private final WebConstraint constraint;
	private final int maxDepth;
	private final URL originUrl;
	private final LinkedList<Resource> waiting = new LinkedList<>();
	private final Map<Resource, Integer> depths = new HashMap<>();
	private final List<QueueListener> queueListeners = new CopyOnWriteArrayList<>();
	private int inProgress;
	private boolean finished;

	CrawlController(WebHandler handler, URLCrawlJob job, URLCrawlConfig config)
	{
		this.handler = handler;
		this.web = handler.getWeb();
		this.job = job;
		this.constraint = config.getConstraint();
		this.maxDepth = job.getDepth();
		this.originUrl = job.getOrigin().getUrl();
	}

	public void addQueueListener(QueueListener l)
	{
		queueListeners.add(l);
	}

	public void removeQueueListener(QueueListener l)
	{
		queueListeners.remove(l);
	}

	public void start()
	{
		synchronized (web) {
			handler.addJob(this);
			reach(job.getOrigin(), 0);
			fireQueueChanged();
			checkCompleted();
		}
	}

	public void abort()
	{
		synchronized (web) {
			if (finished) {
				return;
			}
			finished = true;
			for (Resource r : waiting) {
				r.setState(0);
			}
			waiting.clear();
			handler.removeJob(this);
			handler.fireJobEvent(JobListener::jobWasAborted, new JobEvent(this, null));
		}
	}

	boolean hasWaiting()
	{
		return !waiting.isEmpty();
	}

	/**
	 * Takes the next waiting resource to fetch; the web is locked.
	 */
	Resource take()
	{
		inProgress++;
		Resource r = waiting.removeFirst();
		fireQueueChanged();
		return r;
	}

	/**
	 * Fetches r (in a fetch thread, the web not locked) and records the outcome.
	 */
	void process(Resource r)
	{
		Fetch fetch = null;
		RuntimeException failure = null;
		try {
			fetch = new Fetch(r.getUrl());
		} catch (RuntimeException e) {
			failure = e;
		}
		synchronized (web) {
			inProgress--;
			if (finished) {
				r.setState(0);
				return;
			}
			try {
				if (failure != null) {
					throw failure;
				}
				record(r, fetch);
			} catch (RuntimeException e) {
				r.setState(3);
				handler.fireJobEvent(JobListener::jobInternalFailure, new JobEvent(this, e));
			}
			web.fireMetaDataChanged(r);
			fireQueueChanged();
			checkCompleted();
		}
	}

	/**
	 * Stores the meta data of r, adds its references to the web and queues what they reach.
	 */
	private void record(Resource r, Fetch fetch)
	{
		r.setFetched(fetch.failed ? 3 : 2, fetch.mimeType, fetch.contentLength, fetch.responseCode,
				fetch.cacheable);
		Set<String> seen = new HashSet<>();
		for (Fetch.Link link : fetch.links) {
			Resource target = web.getResource(link.url);
			if (target != r && seen.add(link.type + " " + target.getId())) {
				web.addReference(new Reference(link.type, r, target));
			}
		}
		reachFrom(r, depths.get(r));
	}

	private void reachFrom(Resource r, int depth)
	{
		for (int i : r.getOutArcIndices()) {
			Reference ref = r.getArc(i);
			reach(ref.getTarget(), ref.getType() == 3 ? depth : depth + 1);
		}
	}

	/**
	 * Records that r can be reached at depth and queues it when it may be visited and never was;
	 * a loaded page reached by a shorter way passes the new depth on to its references.
	 */
	private void reach(Resource r, int depth)
	{
		Integer old = depths.get(r);
		if (old != null && old <= depth) {
			return;
		}
		depths.put(r, depth);
		if (depth > maxDepth || !constraint.allowUrl(originUrl, r.getUrl())) {
			return;
		}
		if (r.getState() == 0) {
			r.setState(1);
			waiting.add(r);
			web.notifyAll();
		} else if (r.getState() == 2) {
			reachFrom(r, depth);
		}
	}

	private void fireQueueChanged()
	{
		QueueEvent e = new QueueEvent(this, waiting.size(), inProgress);
		for (QueueListener l : queueListeners) {
			l.queueChanged(e);
		}
	}

	private void checkCompleted()
	{
		if (waiting.isEmpty() && inProgress == 0) {
			finished = true;
			handler.removeJob(this);
			handler.fireJobEvent(JobListener::jobWasCompleted, new JobEvent(this, null));
		}
	}

	public String toString()
	{
		return "crawl of " + job.getOrigin().getId();
	}
}
