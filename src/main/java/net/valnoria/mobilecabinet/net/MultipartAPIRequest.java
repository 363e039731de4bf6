/*
 * Builds a multipart/form-data request body on the connection prepared by APIRequest. The
 * constructor sets the boundary in the Content-Type header, each add method writes one part opened
 * by "--" plus that boundary, and finish() writes the closing delimiter before handing off to the
 * base class. Parts go out in call order, so finish() must be called last.
 */
package net.valnoria.mobilecabinet.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class MultipartAPIRequest extends APIRequest {
	private static final String LINE_FEED = "\r\n";
	private final String mBoundary;

	MultipartAPIRequest(String urlEndpoint) throws IOException {
		super(urlEndpoint);
		// The boundary comes from the current time in milliseconds, so requests made in different
		// milliseconds get different boundaries.
		mBoundary = "---" + System.currentTimeMillis() + "---";
		mConn.setUseCaches(false);
		mConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + mBoundary + "\"");
		mConn.setDoInput(true);
		mConn.setDoOutput(true);
	}

	void addFormField(String name, String value) throws IOException {
		ensureWriterCreated();

		mWriter.append("--").append(mBoundary).append(LINE_FEED);
		mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED);
		mWriter.append("Content-Type: text/plain; charset=utf-8").append(LINE_FEED);
		mWriter.append(LINE_FEED).append(value).append(LINE_FEED);
		mWriter.flush();
	}

	void addGZDataPart(String name, String data) throws IOException {
		ensureWriterCreated();

		mWriter.append("--").append(mBoundary).append(LINE_FEED);
		mWriter.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(name).append(".gz\"").append(LINE_FEED);
		mWriter.append("Content-Type: application/gzip").append(LINE_FEED);
		mWriter.append(LINE_FEED);
		// Flushing here keeps the buffered header text ahead of the compressed bytes, which go to
		// the connection's output stream directly rather than through the writer.
		mWriter.flush();
		
		ByteArrayOutputStream	byteOutputStream = new ByteArrayOutputStream(data.length());
		GZIPOutputStream gos = new GZIPOutputStream(byteOutputStream);
		gos.write(data.getBytes());
		// Closing the gzip stream writes the gzip trailer, so the buffer holds a complete archive
		// only after this call.
		gos.close();
		OutputStream out = mConn.getOutputStream();
		byteOutputStream.writeTo(out);
		out.flush();
		byteOutputStream.close();

		mWriter.append(LINE_FEED);
		mWriter.flush();
	}

	public boolean finish() throws IOException {
		ensureWriterCreated();
		mWriter.append("--").append(mBoundary).append("--").append(LINE_FEED);
		return super.finish();
	}
}
