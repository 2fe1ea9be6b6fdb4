/*
 * Extracts the SOAP operation name from a message stream. The stream is parsed into a dom4j
 * document, which is then queried with one shared XPath that is compiled once in the static block
 * and picks the first element inside the SOAP 1.1 Envelope Body.
 */
package com.brinoro.tools.gui.recorder;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Helper methods for SOAP messages.
 */
public class SoapUtil {
	
	/**
	 * The positional [1] keeps only the first element child of Body, so a Body holding several
	 * elements yields only the first one's name.
	 */
	private static final String SOAP_OPERATION_EXPR = "/soap:Envelope/soap:Body/*[1]";
	private static XPath xpathOperation = null;
	

	static {
		// Binds the soap prefix used in the expression to the SOAP 1.1 envelope namespace; without
		// this mapping the prefixed steps cannot be resolved.
		Map uris = new HashMap();
        uris.put("soap", "http://schemas.xmlsoap.org/soap/envelope/");

        xpathOperation = DocumentHelper.createXPath(SOAP_OPERATION_EXPR); 
        xpathOperation.setNamespaceURIs(uris);
	}
	
	private static Document getDocument(InputStream is) throws DocumentException {
		SAXReader reader = new SAXReader();
		// SOAP messages carry no DTD; refuse them to keep external entities out
		try {
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (SAXException e) {
			// Wrapping the parser's feature error means callers only have to handle
			// DocumentException.
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(is);
	}

	/**
	 * Returns the name of the first element in the SOAP body.
	 */
	public static String getOperationName(InputStream is) throws DocumentException {
		Document document = getDocument(is);
		 
        Node node = xpathOperation.selectSingleNode(document);
		        
		// If the Body has no element child, selectSingleNode returns null and this line throws
		// NullPointerException.
		return node.getName();
	}
	

	
	private static void printNode(Node node) {
        System.out.println("getPath:" + node.getPath());
        System.out.println("getStringValue:" + node.getStringValue());
        System.out.println("getUniquePath:" + node.getUniquePath());
        System.out.println("");
        System.out.println("asXML:\n" + node.asXML());
        System.out.println("getNodeTypeName:\n" + node.getNodeTypeName());
        System.out.println("getName:\n" + node.getName());
	}

}
