/* Stand-in for the IDE IT crawler library (com.ideit.web): a resource (node) of a web. */
package com.ideit.web;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A resource of a {@link Web}, identified by its URL without fragment. State: 0 not visited,
 * 1 queued or loading, 2 loaded, 3 error. The resource keeps one list of the references
 * (arcs) that touch it, incoming and outgoing; arc indices are positions in that list.
 * Changes are made with the web locked.
 */
public class Resource
{
	private final URL url;
	private final String id;
	private final List<Reference> arcs = new ArrayList<>();
	private volatile int state;
	private volatile String mimeType = "";
	private volatile ResourceMetaData metaData = new ResourceMetaData(-1);
	private volatile ResourceHttpMetaData httpMetaData = new ResourceHttpMetaData(-1, (byte)0);

	public Resource(URL url)
	{
		this.url = url;
		this.id = idOf(url);
	}

	/**
	 * Returns the id of the resource at url: the URL without fragment, "/" for an empty path.
	 */
	static String idOf(URL url)
	{
		if (url.getAuthority() == null) {
			String s = url.toExternalForm();
			int hash = s.indexOf('#');
			return hash < 0 ? s : s.substring(0, hash);
		}
		String file = url.getFile().isEmpty() ? "/" : url.getFile();
		return url.getProtocol() + "://" + url.getAuthority() + file;
	}

	public String getId()
	{
		return id;
	}

	public URL getUrl()
	{
		return url;
	}

	public int getState()
	{
		return state;
	}

	void setState(int state)
	{
		this.state = state;
	}

	/**
	 * Returns the MIME type without parameters, "" when unknown.
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	public ResourceMetaData getMetaData()
	{
		return metaData;
	}

	public ResourceHttpMetaData getHttpMetaData()
	{
		return httpMetaData;
	}

	/**
	 * Stores the outcome of a fetch.
	 */
	void setFetched(int state, String mimeType, int contentLength, int responseCode, byte cacheable)
	{
		this.mimeType = mimeType;
		this.metaData = new ResourceMetaData(contentLength);
		this.httpMetaData = new ResourceHttpMetaData(responseCode, cacheable);
		this.state = state;
	}

	void addArc(Reference ref)
	{
		synchronized (arcs) {
			arcs.add(ref);
		}
	}

	/**
	 * Returns the positions of the references that start here.
	 */
	public int[] getOutArcIndices()
	{
		return arcIndices(true);
	}

	/**
	 * Returns the positions of the references that end here.
	 */
	public int[] getInArcIndices()
	{
		return arcIndices(false);
	}

	private int[] arcIndices(boolean out)
	{
		synchronized (arcs) {
			int[] all = new int[arcs.size()];
			int n = 0;
			for (int i = 0; i < all.length; i++) {
				Reference ref = arcs.get(i);
				if ((out ? ref.getOriginResource() : ref.getTarget()) == this) {
					all[n++] = i;
				}
			}
			return Arrays.copyOf(all, n);
		}
	}

	/**
	 * Returns the reference at position i of the arc list.
	 */
	public Reference getArc(int i)
	{
		synchronized (arcs) {
			return arcs.get(i);
		}
	}

	/**
	 * Returns the resource at the other end of the reference at position i.
	 */
	public Resource getNode(int i)
	{
		Reference ref = getArc(i);
		return ref.getOriginResource() == this ? ref.getTarget() : ref.getOriginResource();
	}

	public String toString()
	{
		return id;
	}
}
