package com.brinoro.tools.httpproxy;

import com.ideit.util.Base64;
import com.brinoro.task.api.KeyValueVector;
import com.brinoro.tools.httpproxy.multipart.FilePart;
import com.brinoro.tools.httpproxy.multipart.MultipartParser;
import com.brinoro.tools.httpproxy.multipart.ParamPart;
import com.brinoro.tools.httpproxy.multipart.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A utility class to handle
 * <tt>multipart/form-data</tt> requests, the kind of requests that support
 * file uploads.
 * <p/>
 * It is used by constructing it from an existing HTTPRequest
 * object:
 * <pre>
 * MultipartRequest multi = new MultipartRequest(request);
 * KeyValueVector params = multi.getParameters(); // form fields
 * String fileName = multi.getFilesystemName("fileupload");
 * Enumeration files = multi.getFileNames(); // file upload names
 * </pre>
 * <p/>
 * <p>There also exists a constructor that allows to specify a limit on the
 * number of file parts and a limit on the
 * total amount of data allowed in the request.
 * <p/>
 * <p>A utility method, <code>getFilesystemName</code> is provided to deal with
 * browser quirks regarding the names of files on the client side.
 */
public class MultipartRequest {
	/**
	 * By default only one file part is stored. Any further file parts are skipped with a warning,
	 * while parameter parts are never limited.
	 */
	private static final int DEFAULT_MAX_FILE_PARTS = 1;
	/**
	 * The default maximum post size.
	 */
	private static final int DEFAULT_MAX_POST_SIZE = 1024 * 1024; // 1 Meg

	// Encapsulates an uploaded file
	class UploadedFile {

		private FilePart filePart;
		private byte[] content;

		/**
		 * Reads the whole content here, while the parser is still on this part and before the
		 * constructor loop asks for the next one.
		 */
		UploadedFile(FilePart filePart) {
			this.filePart = filePart;
			if (filePart != null) {
				readContent(filePart);
			}
		}


		/**
		 * If reading fails, content stays null, so getContent returns null. Content whose type
		 * starts with "text" (any case) or has no type stays raw. Anything else is Base64 encoded:
		 * "Text/Plain" stays raw, "image/png" is encoded.
		 */
		private void readContent(FilePart filePart) {
			try {
				InputStream is = filePart.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

				byte[] buf = new byte[8 * 1024];
				int read;
				while ((read = is.read(buf)) != -1) {
					out.write(buf, 0, read);
				}
				out.close();
				content = out.toByteArray();
			} catch (IOException ioe) {
				System.out.println("Warning: error reading mulipart: " + ioe.getMessage());
			}
			String cType = getContentType();
			if (content != null && cType != null) {
				cType = cType.toLowerCase();
				// non-text content is kept Base64 encoded
				if (!cType.startsWith("text")) {
					content = Base64.encode(content);
				}
			}
		}

		public byte[] getContent() {
			return content;
		}


		public String getContentType() {
			if (filePart == null) {
				return null;
			} else {
				return filePart.getContentType();
			}
		}


		public String getFilesystemName() {
			if (filePart == null) {
				return null;
			} else {
				return filePart.getFileName();
			}
		}
	}

    private KeyValueVector parameters = new KeyValueVector();
	private Hashtable<String, UploadedFile> files;

	/**
	 * Defaults to 1 file part and 1024 * 1024 = 1048576 bytes of post data.
	 */
	public MultipartRequest(HttpRequest request) throws IOException {
		this(request, DEFAULT_MAX_FILE_PARTS, DEFAULT_MAX_POST_SIZE);
	}

	public MultipartRequest(HttpRequest request, int maxFileParts, int maxPostSize)
		throws IOException {
		files = new Hashtable<String, UploadedFile>();

		if (request == null) {
			throw new IllegalArgumentException("request cannot be null");
		}
		if (maxPostSize <= 0) {
			throw new IllegalArgumentException("maxPostSize must be positive");
		}

		MultipartParser parser = new MultipartParser(request, maxPostSize);

		// If reading the first part fails, part stays null and the loop never runs. The request
		// then ends up with no parameters and no files instead of throwing.
		Part part = null;
		try {
			part = parser.readNextPart();

		} catch (IOException ioe) {
			System.out.println("Warning: I/O Error parsing multipart/form-data (ignored): " + ioe);
		}
		while (part != null) {

			String name = part.getName();
			if (part.isParam()) {
				// It's a parameter part, add it to the vector of values
				ParamPart paramPart = (ParamPart) part;
				String value = paramPart.getStringValue();
				parameters.addKeyValue(name, value);

			} else if (part.isFile()) {
				// It's a file part
				FilePart filePart = (FilePart) part;
				String fileName = filePart.getFileName();
				// File parts without a file name are dropped and do not count toward maxFileParts.
				if (fileName != null) {
					// The part actually contained a file
					if (files.size() < maxFileParts) {
						files.put(name, new UploadedFile(filePart));
					} else {
						System.out.println("Warning: multipart file ignored."
										   + "Can't handle more than "
										   + maxFileParts + " file parts");
					}
				}
			}
			// An I/O error part way through ends the loop, but every part read before it is kept.
			try {
				part = parser.readNextPart();
			} catch (IOException ioe) {
				System.out.println("Warning: I/O Error parsing multipart/form-data (ignored): " + ioe);
				part = null;
			}
		}
	}

	/**
	 * Returns the names of all the uploaded files as an Enumeration of
	 * Strings.  It returns an empty Enumeration if there are no uploaded
	 * files.  Each file name is the name specified by the form, not by
	 * the user.
	 */
	public Enumeration<String> getFileNames() {
		// Hashtable gives no key order, so file names come back in no set order.
		return files.keys();
	}

	/**
	 * Returns the parameters that was received with the
	 * <code>multipart/form-data</code>.
	 * If no parameters where sent an empty <code>KeyValueVector</code> is
	 * returned.
	 *
	 * @return the parameters
	 */
	public KeyValueVector getParameters() {
		return parameters;
	}

	/**
	 * Returns the filename of the uploaded file specified by the given form
	 * name, or null if there was no file by that name.  A filesystem name is
	 * the name given to the file on the user's machine which the user filled
	 * into an HTML FILE input field. Depending on the browser and platform it
	 * might be a simple name or it might be a full path.
	 *
	 * @param name the file name (as specified in the form, not by the user)
	 * @return The filesystem name of the file, or null if not found. The name
	 *         is either a simple name or a full path.
	 */
	public String getFilesystemName(String name) {
		// An unknown name makes get return null, and a null name makes Hashtable.get throw. Both
		// raise an exception that is turned into a null result here.
		try {
			UploadedFile file = files.get(name);
			return file.getFilesystemName();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the content type of the uploaded file specified by the given
	 * form name, or null if there was no file by that name.  The content type
	 * specifies the MIME type of the file.
	 *
	 * @param name The name of the file (as specified in the form)
	 * @return The content type of the file, or null if not found
	 */
	public String getContentType(String name) {
		try {
			UploadedFile file = files.get(name);
			return file.getContentType();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns a byte array of the uploaded file specified by the given
	 * form name, or null if there was no file by that name.
	 *
	 * @param name The name of the file (as specified in the form)
	 * @return The content of the file (Base64 encoded unless it is text),
	 *         or null if not found
	 */
	public byte[] getContent(String name) {
		try {
			UploadedFile file = files.get(name);
			// Returns the stored array itself, Base64 text unless the content type starts with
			// "text".
			return file.getContent();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Return a representation of the multipart request containing all
	 * parameter values and files (names).
	 *
	 * @return a string representation of this mulitpart request.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("multipart/form-data:\n");
		buf.append("  Parameters:\n");
		int size = parameters.size();
		for (int i = 0; i < size; i++) {
			String name = (String) parameters.keyAt(i);
			buf.append("    ");
			buf.append(name);
			buf.append(": ");
			String value = (String) parameters.valueAt(i);
			buf.append(value);
			buf.append("\n");
		}
		buf.append("  Files:\n");
		// Each file entry shows the form name, the filesystem name and the content type.
		Enumeration<String> e = getFileNames();
		while (e.hasMoreElements()) {
			String name = e.nextElement();
			buf.append("    ");
			buf.append(name);
			buf.append(" ");
			buf.append(getFilesystemName(name));
			buf.append(" ");
			buf.append(getContentType(name));
		}
		return buf.toString();
	}
}
