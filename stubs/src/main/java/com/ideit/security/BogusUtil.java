/* Stand-in for the IDE IT security library (com.ideit.security): trust any server. */
package com.ideit.security;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Makes the default SSL context (and the HttpsURLConnection defaults) accept any
 * server certificate and host name.
 */
public class BogusUtil
{
	private static boolean done;

	/**
	 * Installs the trust-all default SSL context; later calls do nothing.
	 */
	public static synchronized void initBogusSSL() throws GeneralSecurityException
	{
		if (done) {
			return;
		}
		TrustManager trustAll = new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] {trustAll}, null);
		SSLContext.setDefault(ctx);
		HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
		done = true;
	}
}
