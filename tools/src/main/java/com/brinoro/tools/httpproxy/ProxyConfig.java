/*
 * Keeps the recorder's settings in one PureProperties object, either loaded from a file or passed
 * in. Host and proxy host are copied into fields by init and written back by their setters, while
 * the other settings are read from and written to the properties on every call, with a default
 * used when a key is absent.
 */
package com.brinoro.tools.httpproxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import se.pureit.util.PureProperties;

public class ProxyConfig {
    
	private static String HOST_KEY            = "brinoro.recorder.host";
	private static String PORT_KEY            = "brinoro.recorder.port";
	private static String RECV_TIMEOUT_KEY    = "brinoro.recorder.receivetimeout";
	private static String USE_PROXY_KEY       = "brinoro.recorder.proxy.useproxy";
	private static String PROXY_HOST_KEY      = "brinoro.recorder.proxy.host";
	private static String PROXY_PORT_KEY      = "brinoro.recorder.proxy.port";
	private static String DEBUG_KEY           = "brinoro.recorder.debug";
	private static String KEEP_QUERY_PARAMS_KEY ="brinoro.recorder.keepqueryparams";

	private PureProperties props;

	private String host;
	private String proxyHost;
    
    public ProxyConfig(String fileName) {
		PureProperties props = new PureProperties();
		// An unreadable file is ignored, so the getters fall back to their defaults for any key
		// that was not loaded.
		try (FileInputStream fs = new FileInputStream(fileName)) {
			props.load(fs);
		} catch(IOException e) {}
		// The local properties object is stored in the field by init, so every setter writes into
		// this same object.
		init(props);
	}

    public ProxyConfig(PureProperties props) {
		init(props);
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
		props.put(HOST_KEY, host);
	}

	public String getProxyHost() {
        
        // When no proxy host is configured, the local machine's host name is looked up once and
        // cached in the field. The result is not written to the properties.
        if (proxyHost == null) {
            
			try {
				InetAddress addr = InetAddress.getLocalHost();
				proxyHost = addr.getHostName();
		    } catch (UnknownHostException ex) {
                // If the local host cannot be resolved, "localhost" is used instead.
                proxyHost = "localhost";
			}
        }
		return proxyHost;
	}

	public void setProxyHost(String host) {
		proxyHost = host;
		props.put(PROXY_HOST_KEY, host);
	}


	public int getPort() {
		return props.getIntProperty(PORT_KEY, 7070);
	}

	public void setPort(int port) {
		props.putInt(PORT_KEY, port);
	}


	public int getProxyPort() {
		// Returns -1 when no proxy port is set.
		return props.getIntProperty(PROXY_PORT_KEY, -1);
	}

	public void setProxyPort(int port) {
		props.putInt(PROXY_PORT_KEY, port);
	}

	/**
	 * Gets the recieve timeout, the maximum time to wait for data from the input connection
	 */
	public int getRecvTimeOut() {
		return props.getIntProperty(RECV_TIMEOUT_KEY, 20);
	}

	public void setRecvTimeOut(int sec) {
		props.putInt(RECV_TIMEOUT_KEY, sec);
	}

	/**
	 * Tells whether an upstream proxy is used
	 */
  	public boolean getIsUsingProxy() {
		return props.getBooleanProperty(USE_PROXY_KEY, false);//defaults to false
	}

	public void setIsUsingProxy(boolean f) {
		props.putBoolean(USE_PROXY_KEY, f);
	}

	/**
	 * Returns the debug flag
	 */
  	public boolean getDebug() {
		return props.getBooleanProperty(DEBUG_KEY, false);
	}

	public void setDebug(boolean f) {
		props.putBoolean(DEBUG_KEY, f);
	}

	/**
	 * Tells the proxy if to include query string parameters in the path
	 */
  	public boolean getKeepQueryParams() {
		return props.getBooleanProperty(KEEP_QUERY_PARAMS_KEY, true);
	}

	public void setKeepQueryParams(boolean f) {
		props.putBoolean(KEEP_QUERY_PARAMS_KEY, f);
	}

	//---------------------------------------------------

	private void init(PureProperties props) {

		this.props = props;

		// Either field stays null when its key is absent. getProxyHost then resolves a name on
		// first use.
		host = props.getProperty(HOST_KEY, null);
		proxyHost = props.getProperty(PROXY_HOST_KEY, null);
	}

}
