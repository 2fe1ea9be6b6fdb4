package com.brinoro.tools.httpproxy;

import java.io.IOException;
import java.net.Socket;

/**
 * The HTTPSHandler interface defines the actions to handle
 * https requests. 
 */
public interface HTTPSHandler {
	public boolean init(String line);
	public String getServerHost();
	public int getServerPort();
	public void setProxy(String proxyHost,int proxyPort);
	public Socket initClientSocket(Socket s) throws IOException;
	/**
	 * The timeout unit and the meaning of zero are left to each implementation.
	 */
	public Socket initServerSocket(int timeout) throws IOException;
}
