package com.mivorio.dev230101.app214428;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file with an HTTP GET, reporting progress to a {@link ProgressListener}.
 */
final class Downloader
{
	interface ProgressListener
	{
		/**
		 * @return the number of bytes between two calls of {@link #onProgress(long)}
		 */
		int chunkSize();

		/**
		 * @param totalBytes the length the server gives, or -1 when it gives none
		 */
		void setTotalBytes(long totalBytes);

		/**
		 * @param progressBytes the number of bytes received so far
		 * @return {@code true} to stop the download
		 */
		boolean onProgress(long progressBytes);
	}

	private Downloader()
	{
	}

	/**
	 * The body is written to a ".part" file beside {@code to} that takes its place only once complete,
	 * so a failed or stopped download leaves no partial file behind.
	 *
	 * @throws IOException when the request fails, the answer is not a success, or its content type is unacceptable
	 */
	static void download(String from, File to, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(from).openConnection();
		File part = new File(to.getPath() + ".part");
		try
		{
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);

			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + from);

			String contentType = connection.getContentType();
			String mimeType = contentType != null ? contentType.split(";")[0].trim() : null;
			if (mimeType != null && unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
				throw new IOException("Unacceptable content type " + mimeType + " for " + from);

			listener.setTotalBytes(connection.getContentLength());
			long progress = 0;
			long reported = 0;
			byte[] buffer = new byte[65536];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
			{
				int n;
				while ((n = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, n);
					progress += n;
					if (progress - reported >= listener.chunkSize())
					{
						reported = progress;
						if (listener.onProgress(progress))
							return;
					}
				}
			}

			if (!part.renameTo(to))
				throw new IOException("Unable to rename " + part + " to " + to);
		}
		finally
		{
			part.delete();
			connection.disconnect();
		}
	}
}
