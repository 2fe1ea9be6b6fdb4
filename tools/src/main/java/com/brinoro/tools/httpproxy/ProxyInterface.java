/*
 * Callbacks that a proxy connection makes: it reads its settings first, then reports the client
 * request, the parsed server response header or a failure, plus log text.
 */
package com.brinoro.tools.httpproxy;

public interface ProxyInterface  {


	public ProxyConfig getProxyConfig();

	public void gotClientRequest(HttpRequest clientRequest);
	
	public void gotServerResponse(HttpRequest clientRequest, HTTPResponseHeader response);

	/**
	 * Called when connecting to the server or exchanging the request fails, after the connection's
	 * sockets are already closed.
	 */
	public void failedServerResponse(HttpRequest clientRequest);
	
	public void logError(String err);

	public void traceMessage(String err);
		
	

}
