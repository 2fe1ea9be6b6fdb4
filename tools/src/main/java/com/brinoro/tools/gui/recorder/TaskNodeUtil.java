/*
 * Turns recorded proxy traffic into task nodes. The node type is chosen from the request method,
 * any multipart upload, the Content-Type and the SOAPAction header. Each parameter of the node
 * then gets a value from the request or response, matched by the parameter's name. The node's name
 * comes from the SOAP operation or the request path. A call with a null request yields an init
 * node that is held until the next call with a request, which writes that request's User-Agent
 * into the held node and releases it.
 */
package com.brinoro.tools.gui.recorder;

import com.ideit.util.StringBinaryUtil;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.tools.gui.HttpTaskNodeUtil;
import com.brinoro.tools.httpproxy.HTTPResponseHeader;
import com.brinoro.tools.httpproxy.HttpRequest;
import com.brinoro.tools.httpproxy.MultipartRequest;
import com.brinoro.tools.httpproxy.ProxyInterface;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Utility class to create and change HttpTaskNodes according to the
 * incomming traffic. It uses the HttpTaskNodeUtil to create the instances.
 */
public class TaskNodeUtil {
	/**
	 * Multipart upload bodies longer than this many bytes are logged and recorded as empty
	 * content.
	 */
	private static final int MAX_CONTENT_LENGTH = 32768;

	private ProxyInterface proxy;
	/**
	 * Init node from the last null-request call; it gets values from only the first later request
	 * and is then cleared.
	 */
	private TaskNode lastInitHttpTaskNode;

	public TaskNodeUtil(ProxyInterface proxy, ScenarioModel model) {
		this.proxy = proxy;
		// The scenario model is handed to HttpTaskNodeUtil once per instance, before any node is
		// requested from it.
		HttpTaskNodeUtil.initTasks(model);
	}

	public TaskNode createTaskNode(HttpRequest req, HTTPResponseHeader res, int maxLen) {
		TaskNode tn = getTaskNode(req);
		// The type is computed again from the same request so that setParameter can pick the
		// matching content branch.
		int nodeType = getTaskNodeType(req);
		if (req != null) {
			Vector parms = tn.getTaskParameters();
			Enumeration e = parms.elements();
			while (e.hasMoreElements()) {
				TaskParameter parm = (TaskParameter) e.nextElement();
				// Parameters whose names match no case in setParameter keep their existing value.
				setParameter(req, res, parm, nodeType);
			}
			//
			//   Here we  copy the relevant values from the InitTask, if
			//   we have one. 
			//
			if (lastInitHttpTaskNode != null) {
				parms = lastInitHttpTaskNode.getTaskParameters();
				Enumeration e1 = parms.elements();
				while (e1.hasMoreElements()) {
					TaskParameter parm = (TaskParameter) e1.nextElement();
					setInitParameter(req, parm);
				}
				lastInitHttpTaskNode = null;
			}
		} else {
			//
			//  Keep this node as an InitTaskNode, we will copy
			//  the interessting values later from here to the
			//  next regular task node.
			//
			lastInitHttpTaskNode = tn;
		}
		// Naming needs the response Content-Type; without a response the node keeps the name it
		// came with.
		if (res != null) {
			setTaskName(req, res, tn, maxLen);
		}
		return tn;
	}

	public String getSeqNameFromURI(HttpRequest req, int maxLen) {
		String path = req.getRequestPath();
		return HttpTaskNodeUtil.createNodeName(path, null, maxLen);
	}

	private void setTaskName(HttpRequest req, HTTPResponseHeader res, TaskNode tn, int maxLen) {
		String name = null;
		String type = res.getHeader("Content-Type");
		String path = req.getRequestPath();
		// SOAP requests prefer the operation name from the body and fall back to the path when the
		// body is missing or cannot be parsed.
		if (isSoapRequest(req)) {
			name = getSoapOperationName(req);
			if (name == null) {
				name = HttpTaskNodeUtil.createNodeName(path, type, maxLen);
			}
		} else {
			name = HttpTaskNodeUtil.createNodeName(path, type, maxLen);
		}
		setTaskName(name, tn);
	}

	private String getSoapOperationName(HttpRequest req) {
		byte[] postedBody = req.getPostedBody();
		if (postedBody == null) {
			return null;
		}
		String val = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(postedBody);
			// Any parsing exception leaves val null, which triggers the path fallback.
			val = SoapUtil.getOperationName(bis);
		} catch (Exception e) {
			// no operation name found, caller falls back to the path
		}
		return val;
	}

	private void setTaskName(String name, TaskNode tn) {
		tn.setName(name);
	}

	//
	//   This method copies individual values from the InitTask
	//   to the real TaskNode.
	//
	private void setInitParameter(HttpRequest req, TaskParameter parm) {
		String name = parm.getName();
		if ("UserAgent".equals(name)) {
			String agent = req.getRequestHeader("User-Agent");
			if (agent != null) {
				parm.setValue(agent);
			}
		}
	}

	/**
	 * A multipart request takes precedence over nodeType, and only its first file name is used.
	 * The name checks form two independent chains, so URL, ResponseCode and RequestParameters are
	 * set in every mode, while Content and ContentType are set only by the content branches.
	 */
	private void setParameter(HttpRequest req, HTTPResponseHeader res, TaskParameter parm, int nodeType) {
		MultipartRequest multiPartReq = req.getMultipartRequest();
		String name = parm.getName();
		if ("URL".equals(name)) {
			parm.setValue(req.getRequestPath());
		} else if ("ResponseCode".equals(name) && res != null) {
			Integer respCode = null;
			try {
				// A non-numeric response code such as "abc" is recorded as -1.
				respCode = new Integer(res.getResponseCode());
			} catch (NumberFormatException e) {
				respCode = new Integer(-1);
			}
			parm.setValue(respCode);
		} else if ("RequestParameters".equals(name)) {
			if (multiPartReq != null) {
				parm.setValue(multiPartReq.getParameters());
			} else {
				parm.setValue(req.getParameters());
			}
		}

		if (multiPartReq != null) {
			Enumeration fileNames = multiPartReq.getFileNames();
			if (fileNames.hasMoreElements()) {
				String fileName = (String) fileNames.nextElement();
				if ("InputName".equals(name)) {
					parm.setValue(fileName);
				} else if ("InputFileName".equals(name)) {
					String fileSystemName = multiPartReq.getFilesystemName(fileName);
					if (fileSystemName != null) {
						parm.setValue(fileSystemName);
					}
				} else if ("InputContentType".equals(name)) {
					String contentType = multiPartReq.getContentType(fileName);
					if (contentType != null) {
						parm.setValue(contentType);
					}
				} else if ("Content".equals(name)) {
					byte[] content = multiPartReq.getContent(fileName);
					// For example, a 40000-byte upload exceeds 32768, so the parameter becomes an
					// empty StringBuffer.
					if (content.length > MAX_CONTENT_LENGTH) {
						proxy.logError("discarding multipart content: " + content.length + " bytes (> " + MAX_CONTENT_LENGTH + ")");
						content = null;
					}
					String contentStr = "";
					if (content != null) {
						// ISO-8859-1 maps each byte to exactly one char, so every byte value
						// survives the conversion.
						contentStr = new String(content, StandardCharsets.ISO_8859_1);
					}
					parm.setValue(new StringBuffer(contentStr));
				}
			}
			//
			//  No multipart Request don't mix with post binary 
			//  dont forget to initialise nodeType otherwise everything
			//  will be encoded binary by default.
			//
		} else if (nodeType == HttpTaskNodeUtil.POST_CONTENT_TASK_TYPE) {
			if ("ContentType".equals(name)) {
				String contentType = req.getContentType();
				if (contentType != null) {
					parm.setValue(contentType);
				}
			} else if ("Content".equals(name)) {
				byte[] content = req.getPostedBody();
				String contentStr = "";
				if (content != null) {
					// This uses the platform default charset, unlike the multipart branch.
					contentStr = new String(content);
				}
				parm.setValue(new StringBuffer(contentStr));
			}
		} else if (nodeType == HttpTaskNodeUtil.POST_BINARY_CONTENT_TASK_TYPE) {
			if ("ContentType".equals(name)) {
				String contentType = req.getContentType();
				if (contentType != null) {
					parm.setValue(contentType);
				}
			} else if ("Content".equals(name)) {
				byte[] content = req.getPostedBody();
				StringBuffer strBuf = new StringBuffer();
				if (content != null) {
					// Binary bodies are stored as text produced by StringBinaryUtil.
					StringBinaryUtil.encode(content, strBuf);
				}
				parm.setValue(strBuf);
			}
		} else if (nodeType == HttpTaskNodeUtil.SOAP_TASK_TYPE) {
			if ("ContentType".equals(name)) {
				String contentType = req.getContentType();
				if (contentType != null) {
					parm.setValue(contentType);
				}
			} else if ("Content".equals(name)) {
				byte[] content = req.getPostedBody();
				String contentStr = "";
				if (content != null) {
					contentStr = new String(content);
				}
				parm.setValue(new StringBuffer(contentStr));
			} else if ("SOAPAction".equals(name)) {
				String soapAction = req.getRequestHeader("SOAPAction");
				if (soapAction != null) {
					parm.setValue(soapAction);
				}
			}
		}
	}

	/**
	 * The order of the checks decides ties. For example, a POST with Content-Type "text/xml" and a
	 * SOAPAction header becomes SOAP_TASK_TYPE before the "text" check is reached. "text/plain"
	 * with a body becomes POST_CONTENT, and "application/octet-stream" with a body becomes binary.
	 * A POST without a body falls through to POST_TASK_TYPE, and any method other than POST,
	 * compared case-insensitively, gives GET_TASK_TYPE.
	 */
	private int getTaskNodeType(HttpRequest req) {
		if (req == null) {
			return HttpTaskNodeUtil.INIT_TASK_TYPE;
		}
		String method = req.getRequestMethod();
		if (!"POST".equalsIgnoreCase(method)) {
			return HttpTaskNodeUtil.GET_TASK_TYPE;
		}
		if (req.getMultipartRequest() != null) {
			return HttpTaskNodeUtil.POST_FILE_TASK_TYPE;
		}
		String contentType = req.getContentType();
		if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
			return HttpTaskNodeUtil.POST_TASK_TYPE;
		}
		if (isSoapRequest(req)) {
			return HttpTaskNodeUtil.SOAP_TASK_TYPE;
		}
		byte[] content = req.getPostedBody();
		if (content != null) {
			if (contentType != null && contentType.startsWith("text")) {
				return HttpTaskNodeUtil.POST_CONTENT_TASK_TYPE;
			}
			return HttpTaskNodeUtil.POST_BINARY_CONTENT_TASK_TYPE;
		}
		return HttpTaskNodeUtil.POST_TASK_TYPE;
	}

	private boolean isSoapRequest(HttpRequest req) {
		// Only the presence of the header counts, so even an empty SOAPAction value marks the
		// request as SOAP.
		if (req.getRequestHeader("SOAPAction") != null) {
			return true;
		}

		return false;
	}

	private TaskNode getTaskNode(HttpRequest req) {
		int type = getTaskNodeType(req);

		return HttpTaskNodeUtil.getTaskNode(type);
	}
}
