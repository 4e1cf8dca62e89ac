/*
 * Sends a single file as a multipart/form-data request body. The constructor fixes the part
 * boundary and the content type, and setFileToUpload supplies the field name, file name and source
 * URI. writeBody then streams the part: headers, raw file bytes, then the closing boundary.
 */
package com.welviro.sdk.rest;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NovoFileUploadCall<T> extends NovoRestCall<T> {

	private String boundary;

	private String fieldName;
	private String fileName;
	private Uri fileUri;

	public NovoFileUploadCall(ObjectRequest<T> request) {
		super(request);
		// The boundary is the current time in hex after a run of dashes, e.g. millis 255 gives the
		// suffix ff; the body must use the same value as the Content-Type header.
		boundary = "------------------------" + Long.toString(System.currentTimeMillis(), 16);
		setRequestContentType("multipart/form-data; boundary=" + boundary);
	}

	@Override
	protected void writeBody(OutputStream os, Context context) throws IOException {
		String headers = "--" + boundary + "\r\n" +
						 "Content-Disposition: form-data; " +
						 "name=\"" + fieldName + "\"; " +
						 "filename=\"" + fileName + "\"\r\n" +
						 "Content-Type: image/png\r\n" +
						 "Content-Transfer-Encoding: binary\r\n\r\n";
		os.write(headers.getBytes("UTF-8"));
		InputStream is = null;
		String scheme = fileUri.getScheme();
		try {
			// Content URIs are opened through the ContentResolver; any other scheme is read as a
			// plain file path.
			if ("content".equals(scheme)) {
				ContentResolver cr = context.getContentResolver();
				is = cr.openInputStream(fileUri);
			} else {
				is = new FileInputStream(new File(fileUri.getPath()));
			}
			byte buffer[] = new byte[4096];
			int bytesRead = -1;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		} finally {
			// Closes the source even when reading or writing fails; only the source is closed
			// here, not the request stream.
			if (is != null) {
				is.close();
			}
		}
		// The closing delimiter puts two extra dashes after the boundary to end the multipart
		// body.
		String footer = "\r\n--" + boundary + "--\r\n";
		os.write(footer.getBytes("UTF-8"));
		os.flush();
	}

	@Override
	protected boolean hasBody() {
		// Without a file set by setFileToUpload, no body is written.
		return fileUri != null;
	}

	public void setFileToUpload(String inputElementName, String fileNameToSend, Uri file) {
		fieldName = inputElementName;
		fileName = fileNameToSend;
		fileUri = file;
	}
}
