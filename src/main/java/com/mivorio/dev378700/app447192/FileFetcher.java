package com.mivorio.dev378700.app447192;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a file over HTTP. The body goes to a temporary file beside the target, which is
 * renamed to the target once complete, so a stopped or failed fetch leaves no partial target.
 */
public final class FileFetcher {

	static final String TEMP_SUFFIX = ".part";

	public interface ProgressCallback {
		int getBufferSize();
		/** Returns true to stop the fetch. */
		boolean onProgress(long bytesCopied);
		void setTotalBytes(long totalBytes);
	}

	private FileFetcher() {
	}

	/**
	 * A response other than 200 or with a content type in refuseMimeTypes throws IOException.
	 * Returns false, without throwing, when the callback stops the fetch.
	 */
	public static boolean download(String fromUri, File toFile, String acceptMimeTypes,
			Collection<String> refuseMimeTypes, ProgressCallback callback) throws IOException {
		File tempFile = new File(toFile.getPath() + TEMP_SUFFIX);
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptMimeTypes != null) {
				connection.setRequestProperty("Accept", acceptMimeTypes);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(code + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			// "text/html; charset=utf-8" is compared as "text/html"
			String contentType = connection.getContentType();
			if (contentType != null && refuseMimeTypes != null) {
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (refuseMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			callback.setTotalBytes(connection.getContentLength());

			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] buffer = new byte[callback.getBufferSize()];
				long copied = 0;
				int count;
				while (!stopped && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					copied += count;
					stopped = callback.onProgress(copied);
				}
			} finally {
				out.close();
				in.close();
			}
			if (stopped) {
				return false;
			}
			if (!tempFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
			return true;
		} finally {
			tempFile.delete();
			connection.disconnect();
		}
	}
}
