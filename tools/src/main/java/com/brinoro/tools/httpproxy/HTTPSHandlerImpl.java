package com.brinoro.tools.httpproxy;

import com.ideit.security.BogusSSLContextFactory;
import com.ideit.security.BogusUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This implementation is able to handle https requests. It defines all
 * the required actions.
 */
public class HTTPSHandlerImpl implements HTTPSHandler {

	private String	 		serverHost;
	private int		 		serverPort;
	private String 			proxyHost;
	private int 			proxyPort;
	private SSLSocket		clientSocket;
	private SSLSocket		serverSocket;
	private OutputStream	clientOut;
	/**
	 * This array is static and shared by all instances. It is filled once from the https.protocols
	 * system property, so later changes to the property are not seen.
	 */
	private static String[] enabledProtocols;

	public HTTPSHandlerImpl() {
		if (enabledProtocols == null) {
			initEnabledProtocols();
		}
	}

	/**
	 * Init the array of enabled protocols.
	 */
	private void initEnabledProtocols() {
		String list = System.getProperty("https.protocols");

		if (list != null) {
			enabledProtocols = getProtocols(list);
		} else {
			// An empty array leaves the socket's default protocols in place.
			enabledProtocols = new String[0];
		}
	}

	/**
	 * Splits the input string with "," as delimiter.
	 */
	private String[] getProtocols(String list) {
		// Splits on commas only, without trimming. "TLSv1.2,TLSv1.3" gives two entries, and "a, b"
		// keeps the leading space on " b".
		StringTokenizer tokenizer = new StringTokenizer(list,",");
		int n = tokenizer.countTokens();
		String[] protocols = new String[n];
		for (int i=0;i<n;i++) {
			protocols[i] = tokenizer.nextToken();
		}
		return protocols;
	}

	/**
	 * Tries to initialize this class with the inputStr. If the inputStr is correctly formated
	 * and can be parsed an init of the bugus ssl is performed.
	 * @param inputStr - An input line with a CONNECT command
	 * @return A boolean value which indicates if a bugus ssl connection can be established,
	 *         true = conection, false = no connection
	 */
	public boolean init(String inputStr) {
		// Expects "CONNECT host:port ...". A missing token or a port that is not a number returns
		// false instead of throwing.
		if (inputStr == null) return false;

		try {
			StringTokenizer tok = new StringTokenizer(inputStr);
			// we only want CONNECTS
			if (!tok.nextToken().toUpperCase().equals("CONNECT")) {
				return false;
			}

			//  Format of the second token should be: hostname:port
			tok = new StringTokenizer(tok.nextToken(),":");

			serverHost = tok.nextToken();
			serverPort = Integer.parseInt(tok.nextToken());
			// Init the bugus ssl
			BogusUtil.initBogusSSL();
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	public String getServerHost() {
		return serverHost;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setProxy(String host,int port) {
		proxyHost = host;
		proxyPort = port;
	}

	public Socket initClientSocket(Socket s) throws IOException {
		clientOut = s.getOutputStream();
		// The client is answered with 200 before any TLS, because it starts its handshake only
		// after the CONNECT is accepted.
		clientOut.write("HTTP/1.0 200\r\n\r\n".getBytes());
		clientOut.flush();

		try {
			SSLContext			sslContext = BogusSSLContextFactory.getInstance();
			SSLSocketFactory	sf = sslContext.getSocketFactory();

			// The TLS socket is layered over the accepted client socket in server mode. The last
			// argument makes closing it also close the underlying socket.
			clientSocket = (SSLSocket)sf.createSocket(s,serverHost,serverPort,true);
			clientSocket.setUseClientMode(false);
			clientSocket.setNeedClientAuth(false);
			clientSocket.startHandshake();
		} catch (Exception e) {
			throw new IOException("client handshake failed: " + e);
		}
		return clientSocket;
	}

	public Socket initServerSocket(int timeout) throws IOException {

		Socket plainServerSocket = null;
		try {
			// With an upstream proxy, TCP goes to the proxy and a CONNECT tunnel leads to the
			// target. TLS is then set up with the target host and port in either case.
			if (proxyHost != null) {
				plainServerSocket = new Socket(proxyHost,proxyPort);
			} else {
				plainServerSocket = new Socket(serverHost,serverPort);
			}
			// The timeout is set before the proxy CONNECT, so reading the proxy's reply is bounded
			// as well.
			plainServerSocket.setSoTimeout(timeout);
			if (proxyHost != null) {
				doProxyConnect(plainServerSocket);
			}
			SSLSocketFactory	ssf = (SSLSocketFactory)SSLSocketFactory.getDefault();
			serverSocket = (SSLSocket)ssf.createSocket(plainServerSocket,serverHost,serverPort,true);
			if ((enabledProtocols != null) && (enabledProtocols.length > 0)) {
				serverSocket.setEnabledProtocols(enabledProtocols);
			}
			serverSocket.setUseClientMode(true);
			serverSocket.startHandshake();
		} catch (Exception e) {
			if (plainServerSocket != null) {
				plainServerSocket.close();
			}
			// On any failure, the client, which was already sent 200, also receives a 400 status
			// line on the same stream.
			clientOut.write("HTTP/1.0 400\r\n\r\n".getBytes());
			clientOut.flush();		
			throw new IOException("connect to '" + serverHost + "' failed: " + e);
		}
		return serverSocket;
	}

	/**
	 * Connects to the proxy.
	 */
	private void doProxyConnect(Socket s) throws IOException {
		PrintWriter out = new PrintWriter(s.getOutputStream());
		out.print("CONNECT " + serverHost + ":" + serverPort + " HTTP/1.0");
		out.print("\r\n");
		out.print("Host: " + serverHost);
		out.print("\r\n");
		out.print("Proxy-Connection: close");
		out.print("\r\n");
		out.print("Connection: close");
		out.print("\r\n\r\n");
		// PrintWriter does not throw IOException. checkError flushes the writer and reports
		// whether any write failed.
		if (out.checkError()) {
			throw new IOException("proxy connect failed");
		}
		StringBuffer sb = ProxyConnection.readServerHeaderResponse(s.getInputStream());
		HTTPResponseHeader response = new HTTPResponseHeader(sb.toString());
		if (response.isMalFormedHeader()) {
			throw new IOException("malformed header from server: " + sb);
		}
		response.getResponseCode();
		// The tunnel is accepted only when the status code starts with "200".
		if ((response == null) || (!response.getResponseCode().startsWith("200"))) {
			throw new IOException("connect to proxy failed: " + sb);
		}
	}
}
