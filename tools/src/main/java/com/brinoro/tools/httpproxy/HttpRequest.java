package com.brinoro.tools.httpproxy;

import com.brinoro.task.api.KeyValueVector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One request read from a client connection of the proxy. It is parsed completely in the
 * constructor, and responses are written back on the same output stream.
 */
public class HttpRequest {
	
	public long id = 0;
	
	private HttpInputStream in;
	private int statusCode = 200;
	private String  statusMsg = "OK";
	private String  reqProtocol;
	private String  reqMethod;
	private String  reqUriPath;
	private String  reqQuery;
	private boolean reqMime;
	private Hashtable reqHeaders = new Hashtable();
	private StringBuffer inBuffer = new StringBuffer();
	private byte[] postedBody = null;
	private OutputStream out;
	private Vector resHeaderNames  = new Vector();
	private Vector resHeaderValues = new Vector();
	private boolean responseSent = false;
	private int contentLength = -1;

	private boolean keepQueryParams = true;
	
	private KeyValueVector parameters = null;
	private MultipartRequest multiPartReq;

	/**
	 * The order of steps matters. The request line sets the method, path and protocol. The
	 * absolute prefix is added before the query is split off. The body is read before parameters
	 * are parsed from it. On a parse error a 400 page is sent before the exception is thrown.
	 */
	public HttpRequest(HttpInputStream in, OutputStream out, String requestLine, 
					   String absoluteUriPart, boolean keepQueryParams)
		throws Exception {
		
		this.in = in;
		this.out = out;
		
		this.keepQueryParams = keepQueryParams;

		if(requestLine == null){
			sendError(400, "Empty request");
			throw new Exception("Empty request");
		}
		parseRequestLine(requestLine);
		inBuffer.append(requestLine);
		
		if (absoluteUriPart != null) {			
			reqUriPath = absoluteUriPart + reqUriPath;
		}
		
		parseRequest();
		
		parsePostData();
		
		parseParameters();
	}

	/**
	 * Names are trimmed and values are kept as given. Duplicate names are allowed, for example
	 * several Set-Cookie headers.
	 */
	public void addResponseHeader(String name, String value){
		if(name != null && value != null){
			resHeaderNames.addElement(name.trim());
			resHeaderValues.addElement(value);
		}
	}

	/**
	 * Removes only the first header that matches the name, ignoring case.
	 */
	public void delResponseHeader(String name){
		if(name != null){
			for(int i = 0; i < resHeaderNames.size(); i++){
				String n = (String)resHeaderNames.elementAt(i);
				if(name.equalsIgnoreCase(n)){
					resHeaderNames.removeElementAt(i);
					resHeaderValues.removeElementAt(i);
					return;
				}
			}
		}
	}

	/**
	 * Runs only once. It adds Connection: close so the client does not wait for more data on this
	 * connection. A write failure is ignored, and the response still counts as sent.
	 */
	public void commitResponse(){
		if(responseSent){
			return;
		}
		addResponseHeader("Connection", "close");
		try {
			writeHeaders();
		} catch (IOException e) {
		}
		responseSent = true;
	}

	public String getCookie(){
		return getRequestHeader("Cookie");
	}

	/**
	 * An exact-case lookup is tried first, then a linear search that ignores case.
	 */
	public String getRequestHeader(String name) {
		if (name != null) {
			name = name.trim();
			// the normal case return the right value
			String val = (String)reqHeaders.get(name);
			if (val != null) {
				return val;
			}
			// try a case-insensitive match
			Enumeration e = reqHeaders.keys();
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				if (name.equalsIgnoreCase(key)) {
					return (String)reqHeaders.get(key);
				}
			}
		}
		// found nothing
		return null;
	}
	
	public Enumeration getRequestHeaderNames() {
		return reqHeaders.keys();
	}

	public String getRequestMethod(){
		return reqMethod;
	}

	public String getRequestProtocol(){
		return reqProtocol;
	}
	
	public String getRequestURI() {
		return reqUriPath + (reqQuery != null ? "?" + reqQuery : "");
	}

	public String getRequestURIPath() {
		String path = reqUriPath;

		try{
			URL url = new URL(path);
			path = url.getFile();
		}catch(Exception e){
			// not an absolute URL, keep the path as is
		}
		return path + (reqQuery != null ? "?" + reqQuery : "");
	}
	
	public String getRequestPath() {
		
		String method = getRequestMethod();
		
		// With keepQueryParams, a POST path keeps its query string. In that case parseParameters
		// does not parse the query into parameters.
		if (keepQueryParams && reqQuery != null && "POST".equalsIgnoreCase(method)) {
			return reqUriPath + "?" + reqQuery;
		}
		else {		
			return reqUriPath;
		}
	}	

	public String getScheme() {
		return "http";
	}

	public StringBuffer getInBuffer() {
		return inBuffer;
	}

	public byte[] getPostedBody() {
		return postedBody;
	}

	// --------------------------------------------------------

	public void setCookie(String name, String value, String age, String domain, String path, boolean secure){
		addResponseHeader("Set-Cookie",
		  name + "=" + value +
		(age    != null && age.length()    != 0 ? "; expires=" + age       : "") +
		(path   != null && path.length()   != 0 ? "; path="    + path      : "") +
		(domain != null && domain.length() != 0 ? "; domain="  + domain    : "") +
		(secure					? "; secure" : ""));
 	}

	public void setResponseContentLength(int len){
		contentLength = len;
	}

	public void setResponseContentType(String type){
		delResponseHeader("Content-Type");
		addResponseHeader("Content-Type", type);
	}
	
	public void setResponseStatus(int status, String msg){
		statusCode = status;
		statusMsg = msg;
 	}

	public void sendResponseHeaderBuffer(StringBuffer sb) throws IOException {
		writeClient(sb.toString().getBytes());
		out.flush();
	}

	/**
	 * Does not flush. Callers flush the stream themselves.
	 */
	public void writeClient(byte buff[]) throws IOException{
		out.write(buff);
	}
	
	public void writeClient(byte buff[], int off, int len) throws IOException{
		out.write(buff, off, len);
		out.flush();
	}

	// --------------------------------------------------------

	private int readLine(byte[] b, int off, int len) throws IOException {
		return in.readLine(b, off, len);
	}

	private void parseRequest() throws Exception {
		int len;

		byte[] lineBytes = new byte[4096];
		
		// Reading stops at a line that is exactly CRLF, at end of stream, or on an empty read.
		// Every line, including the blank one, is appended raw to inBuffer.
		while((len = readLine(lineBytes, 0, lineBytes.length)) != -1 && len != 0){
			
			String line = new String(lineBytes, 0, len);
			inBuffer.append(line);
			if(line.equals("\r\n")){
				break;
			}

			// Only "name: value", with a space after the colon, is recognised, so "Host:x" is not
			// stored. A repeated name replaces the earlier value.
			int colonBlank = line.indexOf(": ");
			if(colonBlank != -1){
				String name = line.substring(0, colonBlank);
				String value = line.substring(colonBlank + 2).trim();
				reqHeaders.put(name, value);
			}
		}

		// Every request with headers, except HTTP/1.0, must carry a Host header. HTTP/0.9 requests
		// skip this check.
		boolean oneOne = reqMime && !reqProtocol.toUpperCase().equals("HTTP/1.0");
		
		if(oneOne){
			String host = getRequestHeader("Host");
			if(host == null){
				sendError(400, "Host header missing");
				throw new Exception("Host header missing");
			}
		}

		// The query is split off only after the absolute prefix has been added.
		int qmark = reqUriPath.indexOf('?');		
		if (qmark != -1) {
		    reqQuery = reqUriPath.substring(qmark + 1);
			reqUriPath = reqUriPath.substring(0, qmark);
		}
	}

	private void parseRequestLine(String line) throws Exception{
		StringTokenizer toks = new StringTokenizer(line);
		int nTokens = toks.countTokens();

		// Two tokens mean HTTP/0.9 with no headers. More than three tokens means the URL contains
		// spaces. For example, "GET /a b.html HTTP/1.0" gives the path "/a b.html".
		if (nTokens < 2){
			sendError(400, "Malformed request line: " + line);
			throw new Exception("Malformed request line: " + line);
		
		} else if (nTokens == 2){  // HTTP/0.9
		    reqMethod = toks.nextToken();
			reqUriPath  = toks.nextToken();
		    reqProtocol = "HTTP/0.9";
		    reqMime = false;
			
		} else if (nTokens == 3){  // HTTP/1.0, 1.1
		    reqMethod = toks.nextToken();
			reqUriPath  = toks.nextToken();
		    reqProtocol = toks.nextToken();
		    reqMime = true;
			
		} else{  // this is a kludge to handle URLs with a space in them
	
		    // grab the method first ...
		    int endGET = line.indexOf(' ');
		    reqMethod = line.substring(0, endGET);
	
		    // search for HTTP/, which begins the protocol token
		    int startHTTP = line.indexOf("HTTP/", endGET + 1);
			
		    if (startHTTP < 0){  // guess we never saw HTTP
				sendError(400, "Malformed request line: " + line);
				throw new Exception("Malformed request line: " + line);
			}

		    reqUriPath = line.substring(endGET + 1, startHTTP).trim();
		    reqProtocol = line.substring(startHTTP).trim();
		    reqMime = true;
		}
	}
	
	private void parsePostData(){
		
		// The body is read only when both a Content-Type and a Content-Length greater than zero
		// are present.
		String bodyEncoding = getContentType();
		if (bodyEncoding == null) {
			return;
		}
		
		int len = getContentLength();
		if (len <= 0) {
			return;
		}
			
		// The multipart parser reads from a marked position and then resets, so readPostedBytes
		// still reads the same bytes into postedBody.
		if (bodyEncoding.startsWith("multipart/form-data")) {
			parseMultipartFormData(len);
		}
					
		postedBody = readPostedBytes(len);		
	}
	
	public MultipartRequest getMultipartRequest() {
		return multiPartReq;
	}
	
	public HttpInputStream getInputStream() {
		return in;
	}

	protected void parseMultipartFormData(int len) {
		
		try {
			in.mark(len);
			
			multiPartReq = new MultipartRequest(this, 1, len);
						
			in.reset();
		}
		catch (IOException e) {
			// On failure multiPartReq stays null, and the request is treated as not multipart.
			System.out.println("Can't initiate multipart parser (ignored): " + e);					
		}		
	}
	
	private byte[] readPostedBytes(int len) {
		byte[] postedBytes = new byte[len];
		int offset = 0;
		try {
			do {
				// A read may return fewer bytes than asked, so the loop continues. If the stream
				// ends early, postedBody becomes null instead of holding partial bytes.
				int inputLen = in.read(postedBytes, offset, len - offset);
				if (inputLen<=0) {
					throw new IOException("short read");
				}
				offset += inputLen;
			} while (len - offset > 0);
						
			return postedBytes;		
		}
		catch (IOException e) {
			System.out.println("Error reading body (ignored): " + e);
		}
		return null;
	}

	private void sendError(int sc, String msg) throws IOException{
		setResponseStatus(sc, msg);
		setResponseContentType("text/html");

		String page = "<html>\n"+
						"<title>BrinoRo recorder/proxy" + 
						"error</title>\n"+
						"<body>\n" +
						msg + "\n" +
						"</body>\n" +
						"</html>";
		commitResponse();
		writeClient(page.getBytes());
		out.flush();
	}	
	
	protected void sendWelcome() throws IOException {
		
		setResponseStatus(200, "Ok");
		setResponseContentType("text/html");

		StringBuffer buf = new StringBuffer();
		buf.append("<html>\n");
		buf.append("<title>BrinoRo Recorder</title>\n");		
		buf.append("<body>\n");
		buf.append("<h3>Welcome to BrinoRo HTTP Recorder</h3>\n");		
		buf.append("<p>The recorder is now configured to be used from your ");
		buf.append("Browser. Simply enter the URL to the web-site you want ");
		buf.append("to start recording request to.");	
		buf.append("</body>\n");
		buf.append("</html>");
	
		commitResponse();	
		writeClient(buf.toString().getBytes());
		out.flush();
	}

	private void writeHeaders() throws IOException{

		// Headers are collected in a buffer first, so the status line and all headers go out in
		// one write. content-length is written before the other headers.
		ByteArrayOutputStream buff = new ByteArrayOutputStream(1024);
		PrintWriter pout = new PrintWriter(buff);
		
		// HTTP/0.9 responses carry no status line or headers
		if(reqMime){
			pout.print(reqProtocol + " " + statusCode + " " + statusMsg + "\r\n");

			if (contentLength != -1) {
				pout.print("content-length: " + contentLength + "\r\n");
			}

			for(int i = 0; i < resHeaderNames.size(); i++){
				String name = (String)resHeaderNames.elementAt(i);
				String value = (String)resHeaderValues.elementAt(i);
				if (value != null) {
					pout.print(name + ": " + value + "\r\n");
				}
			}
			pout.print("\r\n");
			pout.flush();

			out.write(buff.toByteArray());
			out.flush();
		}
	}

	// ---------------------------------------------------------------------------------
	
	public String getCharacterEncoding(){

		// "text/html; charset=UTF-8" gives "UTF-8", and charset="utf-8" gives utf-8 without the
		// quotes. Without a charset parameter the result is ISO-8859-1.
		String encoding = "ISO-8859-1";

		String type = getContentType();
		if(type != null){
			boolean found = false;
			int parStart = type.indexOf(';');
			while(parStart != -1 && !found){
				// Each pass drops the text up to and including the next ';'.
				type = type.substring(parStart + 1);
				int valStart = type.indexOf('=');
				if(valStart != -1 && type.substring(0, valStart).trim().equalsIgnoreCase("charset")){
					found = true;
					int valStop = type.indexOf(';');
					if(valStop != -1){
						encoding = type.substring(valStart + 1, valStop);
					}else{
						encoding = type.substring(valStart + 1);
					}
					encoding = encoding.trim();
					if(encoding.charAt(0) == '\"'){
						int i = 0;
						// Escaped quotes are skipped when looking for the closing quote. If no
						// closing quote is found, the result falls back to ISO-8859-1.
						do{
							i = encoding.indexOf('\"', i + 1);
						}while(i != -1 && encoding.charAt(i - 1) == '\\');
						if(i != -1){
							encoding = encoding.substring(1, i);
						}else{
							encoding = "ISO-8859-1";
						}
					}
				}
				parStart = type.indexOf(';');
			}
		}
		return encoding;
	}

	/**
	 * Returns the length, in bytes, of the request body and
	 * made available by the input stream, or <code>-1</code>
	 * if the length is not known.
	 *
	 * @return  an integer containing the length of the request body
	 *	    or -1 if the length is not known
	 */
	public int getContentLength() {
		int length = -1;
		String lengthValue = getRequestHeader("Content-Length");
		if (lengthValue != null) {
			length = new Integer(lengthValue);
		}
		return length;
	}


	/**
	 * Returns the MIME type of the body of the request, or
	 * <code>null</code> if the type is not known.
	 *
	 *
	 * @return  a String containing the name of the MIME type of
	 *		the request, or null if the type is not known
	 */
	public String getContentType() {
		return getRequestHeader("Content-Type");
	}


	/**
	 * Returns the name and version of the protocol the request uses
	 * in the form <i>protocol/majorVersion.minorVersion</i>, for
	 * example, HTTP/1.1. 
	 *
	 * @return  a String containing the protocol name and version number
	 */
	public String getProtocol() {
		return getRequestProtocol();
	}
	
	/**
	 * Returns a {@link KeyValueVector} containing the parameters of this request. 
	 * If no parameters exists an empty vector is returned. 
	 * 
	 * @return parameters in a key value vector. 
	 */
	public KeyValueVector getParameters() {
	    return parameters;
	}
	
	/**
	 * Parses query string and adds parameters to parameters member.
	 * 
	 * <p>
	 * Example of a url-encoded query string:
	 * <p>Prefix=1\&bahh=2%203%2B4\&bhrag=1\&bahh=2 3%2B42+
	 * <p>
	 * Query string parameters are first read from the query string parameter given in
	 * the first line of the HTTP header.
	 * <p>
	 * If data was posted with url-encoding, the parameters from the body will be added
	 * (even with duplicate keys) to the overall parameter list.
	 */
	private void parseParameters() {
		KeyValueVector queryPars = null; 
		KeyValueVector postPars = null; 
		
		// This check makes parameter parsing run only once.
		if (parameters == null) {
		
			// Parse query string.
			String queryString = reqQuery;
			String method = getRequestMethod();
			// The query is parsed into parameters, except for a POST with keepQueryParams, where
			// it stays part of the path.
			if (queryString != null && (!keepQueryParams || !"POST".equalsIgnoreCase(method))) {
			    try {
				queryPars = parseQueryString(queryString);
			    } catch (IllegalArgumentException e) {
				    System.out.println("Warning: Error parsing query string: " + queryString + " (ignored)");
			    }
			}
	
			// Parse any posted data with typical content-type (form-url-encoding).
			if (postedBody != null && shallParseBodyForParams()) {
			    try {
				// The body is decoded with the platform default charset before percent-decoding.
				postPars = parseQueryString(new String(postedBody));
			    } catch (IllegalArgumentException exc) {
				    System.out.println("Warning: Error parsing post body: " + new String(postedBody) + " (ignored)");
				}	
			}
			
			// Query pairs come first, then body pairs. Duplicate keys are kept.
			parameters = addParams(queryPars, postPars);
		}
	}
	
	/**
	 * Returns whether the body of the request shall be parsed for parameters.
	 * Returns true if the content type is 
	 * application/x-www-form-urlencoded.
	 *
	 * @return whether to parse the body.
	 */
	private boolean shallParseBodyForParams() {
		String contentType = getContentType();
		if (contentType != null &&
		   contentType.startsWith("application/x-www-form-urlencoded")) {
		    return true;
		}
		else {
		    return false;
		}
	}
	
	/**
	 * Adds new parameters to the original parameter list and returns the
	 * new list. The original list will not be changed. Duplicate keys are
	 * kept in the new list.
	 * 
	 * @param origParams  Parameter list to base new list on.
	 * @param newParams   Parameters to add to the origParams.
	 *  
	 * @return a new key value vector.
	 */
	private KeyValueVector addParams(KeyValueVector origParams,
	                                 KeyValueVector newParams) {
	    if (newParams == null && origParams == null) {
	        return new KeyValueVector();
	    }
	    else if (newParams == null) {
	        // When one list is null, the other is returned itself, not a clone.
	        return origParams;
	    }
	    else if (origParams == null) {
	        return newParams;
	    }
	    
	    // Cloning leaves origParams unchanged.
	    KeyValueVector retParams = (KeyValueVector) origParams.clone();
	    int size = newParams.size();
		for (int i=0; i<size; i++) {
		    Object key = newParams.keyAt(i);
			Object value = newParams.valueAt(i);
			retParams.addKeyValue(key, value);
		}
		return retParams;
	}
	
	/**
	 * Parses <code>s</code> and creates a vector containing key-value pairs of
	 * url-encoded data. Throws <code>IllegalArgumentException</code> if
	 * <code>s</code> is null or contains badly encoded data.
	 *
	 * @param s			String to parse.
	 * @return                      A <code>KeyValueVector</code> containing decoded key-value
	 *                              pairs.
	 */
	private KeyValueVector parseQueryString(String s) {
	    if (s == null) {
	        throw new IllegalArgumentException();
	    }
	
	    
		KeyValueVector kv = new KeyValueVector();
	    StringBuffer sb = new StringBuffer();
	    // Empty segments are skipped. "a=1&&b" gives a="1" and b="".
	    StringTokenizer st = new StringTokenizer(s, "&");
	    while (st.hasMoreTokens()) {
		String key = null;
		String val = "";
	
		String pair = st.nextToken();
		int pos = pair.indexOf('=');
		if (pos == -1) {
		    key = parseName(pair, sb);
		} else {
		    key = parseName(pair.substring(0, pos), sb);
		    // Only the first '=' splits the pair. "a=b=c" gives key "a" with value "b=c".
		    val = parseName(pair.substring(pos + 1, pair.length()), sb);
		}
		kv.addKeyValue(key, val);
	    }
	
	    return kv;
	}
	
	/**
	 * Decodes part of a query string.
	 *
	 * @param s			String to decode.
	 * @return			The decoded string.
	 */
	
	private String parseName(String s, StringBuffer sb) {
	    // The buffer is shared between calls and cleared at the start of each one.
	    sb.setLength(0);
	    for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
		case '+':
		    sb.append(' ');
		    break;
		case '%':
		    try {
			// Each %XX becomes one char from 0 to 255, so multi-byte sequences are not combined:
			// "%C3%A9" gives two chars. A truncated escape such as "%4" throws
			// IllegalArgumentException.
			sb.append((char) Integer.parseInt(s.substring(i + 1, i+3), 16));
			i += 2;
		    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
			throw new IllegalArgumentException();
		    }
		    break;
		default:
		    sb.append(c);
		    break;
		}
	    }
	    return sb.toString();
	}
}
