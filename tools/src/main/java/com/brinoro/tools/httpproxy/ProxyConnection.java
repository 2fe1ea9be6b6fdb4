package com.brinoro.tools.httpproxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.PushbackInputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * ProxyConnection.java - Bridge between client and server. They are two
 * separate connections, and this class forwards the client request to the
 * server and copies the server response back to the client.
 */
public class ProxyConnection implements Runnable {
    /**
     * Constant representing Carriage-Return Line-Feed sequence
     */
    static final String CRLF = "\r\n";

    /**
     * Constant representing Carriage-Return Line-Feed twice sequence
     */
    static final String CRLF2 = "\r\n\r\n";

    /**
     * Constant representing Line-Feed sequence
     */
    static final String LF = "\n";

    /**
     * Constant representing Line-Feed twice sequence
     */
    static final String LF2 = "\n\n";

    /**
     * Owner receiving the proxy callbacks
     */
    ProxyInterface proxyOwner;

    /**
     * Socket that ProxyServer created for client
     */
    Socket clientSocket;
    /**
     * Set either by the HTTPS handler or by connectToServer. handleRequest opens a plain
     * connection only while this is still null.
     */
    Socket serverSocket;
    Properties httpconfig=null;

    /**
     * Host name of proxy server, if client goes through proxy
     */
    public String proxyHost = null;

    /**
     * Port number of proxy server, if client goes through proxy
     */
    public int proxyPort;
    boolean usingProxy = false;
    /**
     * Milliseconds. run overwrites it with the configured seconds * 1000.
     */
    int recvTimeOut = 15000;
    private boolean keepQueryParams = true;

    private HttpInputStream clientIn;
    private OutputStream clientOut;
    private InputStream serverIn;
    private OutputStream serverOut;

    private String requestLine;
    private String absoluteUriPart;

    private HTTPSHandler httpsHandler;

    /**
     * Constructor for ProxyConnection object
     *
     * @param c The proxy owner
     * @param s The client socket
     */
    ProxyConnection(ProxyInterface c, Socket s) {
        this.proxyOwner = c;
        this.clientSocket = s;
    }

    /**
     * Main processing method for the ProxyConnection object
     */
    public void run() {
        // Configuration is read anew for every connection, so changes take effect from the next
        // client connection on.
        ProxyConfig cfg = proxyOwner.getProxyConfig();
        this.recvTimeOut = cfg.getRecvTimeOut() * 1000;
        this.proxyHost = cfg.getProxyHost();
        this.proxyPort = cfg.getProxyPort();
        this.usingProxy = cfg.getIsUsingProxy();
        keepQueryParams = cfg.getKeepQueryParams();
        try {
            // The timeout must be set before the first read, or a silent client would block the
            // thread forever. An expired read throws an IOException, which is logged below.
            clientSocket.setSoTimeout(recvTimeOut);
            clientIn = new HttpInputStream(clientSocket.getInputStream());
            clientOut = clientSocket.getOutputStream();

            requestLine = clientIn.readLine();

            // Matches "CONNECT" in any case. If initHTTPSHandler returns null, the request goes on
            // as plain HTTP.
            if (requestLine != null && requestLine.toUpperCase().startsWith("CONNECT") /* employ HTTPS */) {
                httpsHandler = initHTTPSHandler();
            }

            handleRequest();

        } catch (IOException ioe) {
            // If we cant' get I/O bailout
            proxyOwner.logError("Unexpected I/O exception: " + ioe.getMessage());

            return;
        } catch (OutOfMemoryError oe) {
            // After an OutOfMemoryError, runs GC and pauses 2 s before giving up. finally still
            // closes both sockets.
            proxyOwner.logError("Out of Memory! See documentation on how to allocate more memory.");
            proxyOwner.logError("Trying to free memory by running GC...");
            System.gc();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            }
            return;
        } finally {
            cleanUp();
        }
    }

    private boolean closeSock(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException err) {
                return false;
            }
        }
        return true;
    }

    /**
     * Can run several times for one connection: from the error paths, from handleRequest and from
     * finally. Closing an already closed java.net.Socket has no effect.
     */
    private void cleanUp() {

        closeSock(clientSocket);
        closeSock(serverSocket);

    }

    /*
     * receive the client's request, HTTP or HTTPS
     */
    private HttpRequest receiveRequest() {
        HttpRequest clientRequest = null;
        try {
            clientRequest = new HttpRequest(clientIn, clientOut, requestLine, absoluteUriPart, keepQueryParams);
        } catch (Exception ex) {
            proxyOwner.traceMessage("Exception reading request from client:" + ex.getMessage() + " (ignored)");
            cleanUp();
        }
        return clientRequest;
    }

    private void handleRequest() throws IOException {
        if (httpsHandler != null) {
            // The TLS handshake with the client must finish before the tunneled request can be
            // read. It also replaces requestLine with the first line inside the tunnel.
            initHttpsClientSocket(); // plain socket -> SSL socket
        }

        HttpRequest clientRequest = receiveRequest();
        // If client doesn't send a request by now, forget it.
        if (clientRequest == null) {
            return;
        }

        if (handleTestRequest(clientRequest)) {
            return;
        }

        // The owner sees the request before any server connection is made, so it is told even when
        // that connection fails.
        proxyOwner.gotClientRequest(clientRequest);

        if (httpsHandler != null) {
            initHttpsServerSocket();
        }

        // Make connection to server
        if (serverSocket == null && !connectToServer(clientRequest)) {
            return;
        }

        doServerRequest(clientRequest);

        cleanUp(); // close all the connections
    }

    private boolean handleTestRequest(HttpRequest clientRequest) {
        String URI = clientRequest.getRequestURI();
        // We never proxy for ourself as then we get in a loop
        // so if someone connects to the proxy with path etc. then
        // respond with welcome message and don't proxy.
        if (URI != null && (URI.endsWith("brinoro") || URI.endsWith("brinoro/"))) {
            try {
                clientRequest.sendWelcome();
            } catch (IOException ex) {
            } // ignore all errors here
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the client request to the server and copies the response back to
     * the client.
     *
     * @param clientRequest The client request
     * @return True if the response was copied to the client
     */
    private boolean doServerRequest(HttpRequest clientRequest) {
        StringBuffer sb;
        HTTPResponseHeader respHeader;
        try {
            // Only flushed, never closed. Closing the PrintWriter would close the server socket's
            // output stream.
            PrintWriter serverWriter = new PrintWriter(serverOut);

            // Send request headers identical to client requests, except
            // Connection: close
            sendServerHeaders(serverWriter, clientRequest);

            // Send post body if applicable
            if ("POST".equalsIgnoreCase(clientRequest.getRequestMethod())) {
                sendServerPostBody(serverOut, clientRequest);
            }

            // Headers are read byte by byte, so the body bytes stay unread in serverIn for the
            // copy below.
            sb = readServerHeaderResponse(serverIn);
            respHeader = new HTTPResponseHeader(sb.toString());
            proxyOwner.gotServerResponse(clientRequest, respHeader);
        } catch (Exception ex) {
            proxyOwner.logError("Exception executing client request: " + clientRequest.id + " to: "
                    + clientRequest.getRequestURI() + "\n Exception:" + ex);

            cleanUp();

            proxyOwner.failedServerResponse(clientRequest);
            return false;
        }

        // Copy response back to client
        try {
            clientRequest.sendResponseHeaderBuffer(sb);
            // copy the response body from server to client according to the
            // response header
            copyServerContentToClient(serverIn, clientRequest, respHeader);

            return true;

        } catch (Exception ex) {
            proxyOwner.traceMessage("Exception sending response to client: " + ex.getMessage() + " (ignored)");
            ex.printStackTrace();
            return false;
        }

    }

    /**
     * Establish a connection to the destination server.
     *
     * @param clientRequest The client request
     * @return True if connection successfull
     */
    private boolean connectToServer(HttpRequest clientRequest) {
        String serverHost = null;
        // Port 80 is used when the URL gives none. With an upstream proxy and no configured port,
        // proxyPort is -1, and the Socket constructor rejects it. That exception is caught below.
        int serverPort = 80;

        try {
            // If using a proxy, go through it, otherwise just connect
            // directly to server
            if (usingProxy) {
                serverHost = proxyHost;
                serverPort = proxyPort;
            } else {
                try {
                    URL url = new URL(clientRequest.getRequestURI());

                    serverHost = url.getHost();
                    if (url.getPort() != -1) {
                        serverPort = url.getPort();
                    }
                } catch (Exception e) {
                    proxyOwner.logError("Exception parsing URI: " + clientRequest.getRequestURI());
                    proxyOwner.logError(e.getMessage());
                    throw e;
                }
            }

            serverSocket = new Socket(serverHost, serverPort);

            serverSocket.setSoTimeout(recvTimeOut);
            serverSocket.setTcpNoDelay(true);

            // Wrapped in a PushbackInputStream so that readLine can push back the byte that
            // follows a lone CR into this same stream.
            serverIn = new PushbackInputStream(serverSocket.getInputStream());
            serverOut = serverSocket.getOutputStream();
            return true;
        } catch (Exception ex) {
            proxyOwner.logError(
                    "Exception executing client request:" + clientRequest.id + " opening connection to server: " + serverHost);
            proxyOwner.logError(ex.getMessage());

            cleanUp();

            proxyOwner.failedServerResponse(clientRequest);
            return false;
        }
    }

    /**
     * Creates and sends headers to server identical to the client request, with
     * the exception of "If-*" headers, because everything must be loaded. Also
     * adds the Connection: close header
     */
    private void sendServerHeaders(PrintWriter pw, HttpRequest clientRequest) {
        pw.print(clientRequest.getRequestMethod() + " ");
        // An upstream proxy needs the absolute URI for plain HTTP. Direct and tunneled requests
        // send only the path.
        if (usingProxy && httpsHandler == null) {
            pw.print(clientRequest.getRequestURI());
        } else {
            pw.print(clientRequest.getRequestURIPath()); // strip http://host:port
        }
        pw.print(" " + clientRequest.getRequestProtocol() + CRLF);
        Enumeration e = clientRequest.getRequestHeaderNames();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            String value = clientRequest.getRequestHeader(key);
            // skip these as we'll supply connection
            if (key.equalsIgnoreCase("Connection")
                    || key.equalsIgnoreCase("Proxy-Connection") || key.equalsIgnoreCase("If-Modified-Since")
                    || key.equalsIgnoreCase("If-Unmodified-Since") || key.equalsIgnoreCase("If-Match")
                    || key.equalsIgnoreCase("If-None-Match") || key.equalsIgnoreCase("If-Range")) {
                continue;
            }
            pw.print(key + ": " + value + CRLF);
        }

        // Make sure we tell server to close connection when its done
        if (usingProxy && httpsHandler == null) {
            pw.print("Proxy-Connection: close");
        } else {
            pw.print("Connection: close");
        }
        // Ends the last header line and adds the empty line that closes the header block.
        pw.print(CRLF + CRLF);

        pw.flush();
    }

    /**
     * Send post data from client to server
     */
    private void sendServerPostBody(OutputStream out_s, HttpRequest clientRequest) throws IOException {
        // Send the request body, if any
        if (clientRequest.getPostedBody() != null) {
            out_s.write(clientRequest.getPostedBody());
            out_s.flush();
        }

    }

    /**
     * Creates a StringBuffer with the entire server response headers: The first
     * line, and then the headers themselves.
     *
     * @param in_s Input stream from server
     * @return The HeaderResponse value
     * @exception IOException if an error occurs
     */
    static StringBuffer readServerHeaderResponse(InputStream in_s) throws IOException {
        boolean EOH = false;
        StringBuffer sb = new StringBuffer();
        byte[] onebyte = new byte[1];

        while (!EOH) {
            // At EOF before an empty line, returns whatever partial headers were read.
            if (in_s.read(onebyte) < 0) {
                EOH = true;
            } else {
                sb.append(new String(onebyte, "8859_1"));
                // Accepts both CRLFCRLF and a bare LFLF as the end of the headers.
                if (sb.toString().endsWith(CRLF2) || sb.toString().endsWith(LF2)) {
                    EOH = true;
                }
            }
        }

        return sb;
    }

    /*
     * Copy the response body from server to client according to the response header
     */
    private void copyServerContentToClient(InputStream in_s, HttpRequest clientRequest, HTTPResponseHeader respHeader)
            throws IOException {
        // copy the bytes as specified in "Content-Length: " header
        int contentLen;
        // A positive length copies exactly that many bytes. An unknown length uses chunked
        // decoding if the response declares it, or else copies until EOF.
        if ((contentLen = respHeader.getContentLength()) > 0) {
            copyBytes(in_s, contentLen, clientRequest);
        } else if (contentLen == 0) {
            // no body
        } else // contentLen < 0 (header not include that info)
        {
            String enc = respHeader.getHeader("Transfer-Encoding");
            if (enc != null && enc.equalsIgnoreCase("chunked")) {
                copyServerChunkedContentToClient(in_s, clientRequest);
            } else {
                copyBytes(in_s, -1, clientRequest);
            }
        }
    }

    /**
     * Passes the chunk framing to the client as it arrives: size line, CRLF, data, CRLF. "1A"
     * means 26 data bytes. A size line that is not plain hex stops the copy. A zero size ends it,
     * followed by one final CRLF.
     */
    private void copyServerChunkedContentToClient(InputStream in, HttpRequest clientRequest) throws IOException {
        // read data until the chunk lenght is zero
        String line = readLine(in);
        line = line.trim();
        while (line != null && line.length() > 0) {
            int size;
            try {
                size = Integer.valueOf(line, 16);
            } catch (NumberFormatException e) {
                proxyOwner.traceMessage(e.getMessage());
                break; // stop loading
            }
            clientRequest.writeClient(line.getBytes());
            clientRequest.writeClient(CRLF.getBytes());
            if (size == 0) {
                break;
            }
            copyBytes(in, size, clientRequest);
            // Discards the CRLF that follows the chunk data. The client gets a fresh CRLF instead.
            readLine(in); // read the CRLF of this chunk at the end
            clientRequest.writeClient(CRLF.getBytes());

            line = readLine(in);
            line = line.trim();
        }
        clientRequest.writeClient(CRLF.getBytes());
    }

    /**
     * A negative len means copy until EOF. The buffer is min(2048, len), so len 100 uses a
     * 100-byte buffer. Returns the bytes copied, which is fewer than len if EOF comes first.
     */
    private int copyBytes(InputStream in, int len, HttpRequest clientRequest) throws IOException {
        if (len < 0) {
            len = Integer.MAX_VALUE;
        }
        byte[] buf = new byte[Math.min(2048, len)];
        int cnt;
        int total = 0;
        while (len > 0 && (cnt = in.read(buf, 0, Math.min(buf.length, len))) >= 0) {
            total += cnt;
            len -= cnt;
            clientRequest.writeClient(buf, 0, cnt); // it doesn't have to be the full array
        }
        return total;
    }

    /**
     * A line ends at LF, at CR or at CRLF, and the terminator is not included. At EOF the text
     * read so far is returned, possibly "", but never null. The buffer starts at 128 chars and
     * doubles as needed.
     */
    public String readLine(InputStream in) throws IOException {
        char[] buf = new char[128];
        int offset = 0;
        for (int ch; (ch = in.read()) != -1 && ch != '\n';) {
            if (ch == '\r') {
                int tmpch = in.read();
                if (tmpch != '\n') { // don't ignore
                    if (!(in instanceof PushbackInputStream)) {
                        in = new PushbackInputStream(in);
                    }
                    ((PushbackInputStream) in).unread(tmpch);
                }
                break;
            } else {
                if (offset == buf.length) {
                    char[] tmpbuf = buf;
                    buf = new char[tmpbuf.length * 2];
                    System.arraycopy(tmpbuf, 0, buf, 0, offset);
                }
                buf[offset++] = (char) ch;
            }
        }
        return String.copyValueOf(buf, 0, offset);
    }

    /*** HTTPS related Methods ********************************************************/

    private HTTPSHandler initHTTPSHandler() throws IOException {
        // skip the remaining headers of the CONNECT request
        String line;
        // Consumes the CONNECT request's headers up to the empty line before the handshake begins.
        while ((line = clientIn.readLine()) != null && !line.trim().equals("")) {
        }

        HTTPSHandler httpsHandler = new HTTPSHandlerImpl();

        if (!httpsHandler.init(requestLine)) {
            proxyOwner.logError("Invalid request: " + requestLine);
            return null;
        }

        StringBuffer sb = new StringBuffer("https://");
        sb.append(httpsHandler.getServerHost());
        if (httpsHandler.getServerPort() != 443) {
            sb.append(':');
            sb.append(httpsHandler.getServerPort());
        }
        absoluteUriPart = sb.toString();

        if (usingProxy) {
            httpsHandler.setProxy(proxyHost, proxyPort);
        }

        return httpsHandler;
    }

    private void initHttpsClientSocket() throws IOException {
        clientSocket = httpsHandler.initClientSocket(clientSocket);
        clientIn = new HttpInputStream(clientSocket.getInputStream());
        clientOut = clientSocket.getOutputStream();

        // The first line from the decrypted stream replaces the CONNECT line.
        requestLine = clientIn.readLine();
    }

    private void initHttpsServerSocket() throws IOException {
        serverSocket = httpsHandler.initServerSocket(recvTimeOut);
        serverIn = new PushbackInputStream(serverSocket.getInputStream());
        serverOut = serverSocket.getOutputStream();
    }

}
