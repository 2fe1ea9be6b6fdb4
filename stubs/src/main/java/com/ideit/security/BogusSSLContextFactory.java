/* Stand-in for the IDE IT security library (com.ideit.security): the proxy's server-side SSL context. */
package com.ideit.security;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Makes a server SSLContext with a self-signed ("bogus") certificate, read from
 * the PKCS12 key store <code>bogus.p12</code> shipped beside this class.
 */
public class BogusSSLContextFactory
{
	private static final char[] PASSWORD = "bogusbogus".toCharArray();
	private static SSLContext context;

	public static synchronized SSLContext getInstance() throws GeneralSecurityException, IOException
	{
		if (context == null) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream in = BogusSSLContextFactory.class.getResourceAsStream("bogus.p12")) {
				ks.load(in, PASSWORD);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, PASSWORD);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			context = ctx;
		}
		return context;
	}
}
