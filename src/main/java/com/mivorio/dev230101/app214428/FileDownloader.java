package com.mivorio.dev230101.app214428;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for downloading files in the background.
 * <p>
 * Events such as progress, completion and errors will be broadcast back regardless of which component started the request.
 */
public class FileDownloader extends IntentService
{
	/**
	 * These conditions of {@link android.content.Intent} are needed for a {@link FileDownloader} service.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev230101.app214428.FileDownloader.action.CANCEL";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev230101.app214428.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev230101.app214428.extra.TIMESTAMP";

	/**
	 * These {@link android.content.Intent} actions will be broadcast by a {@link FileDownloader} service.
	 */
	private static final String BROADCAST_ACTION_DOWNLOADING = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADING";
	private static final String BROADCAST_ACTION_DOWNLOADED = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.DOWNLOADED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PROGRESS = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.PROGRESS";
	private static final String BROADCAST_ACTION_CANCELLED = "com.mivorio.dev230101.app214428.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_TO_PATH = "com.mivorio.dev230101.app214428.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev230101.app214428.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev230101.app214428.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev230101.app214428.extra.OVERWRITE";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev230101.app214428.extra.ERROR_MESSAGE";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev230101.app214428.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev230101.app214428.extra.TOTAL_BYTES";

	/**
	 * Set in onCreate, so every broadcast goes through the app-local LocalBroadcastManager and
	 * never reaches other apps.
	 */
	android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The URI of the download currently being handled, compared against the URI of an {@link #ACTION_CANCEL} request.
	 */
	private volatile String fromUri;

	/**
	 * The timestamp of the request currently being handled. An {@link #ACTION_CANCEL} carrying an older timestamp is ignored.
	 */
	private volatile long timestamp;

	/**
	 * Set from the main thread by a cancel or onDestroy, cleared for each request, and read on the
	 * worker thread after the download returns.
	 */
	private volatile boolean cancelled;
	ProgressBroadcaster progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * This method downloads a file and broadcasts back any {@link #BROADCAST_ACTION_ERROR} instead of throwing an exception in the usual manner.
	 * <p/>
	 * Note: If the file already exists at the "to" path and {@code forceDownload} is {@code false}, downloading will be skipped entirely.
	 *
	 * @param from          the URL of the file to download
	 * @param to            the path where to save the downloaded file, which can be a directory as long as the filename can be guessed
	 * @param acceptHeader  a specific mime type or range of mime types that is acceptable for the expected response
	 * @param unacceptableMimeTypes pass a list of mime types that should be rejected to avoid downloading the response already know to be invalid
	 * @param forceDownload pass {@code true} to download the file even if it already exists, otherwise {@code false}
	 * @return the downloaded or already existing file, or {@code null} if the parameters are missing or an error occurred
	 */
	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceDownload, Intent intent)
	{
		File downloadedFile = null;

		if (from != null && to != null)
		{
			File file = new File(to);

			if (file.isDirectory())
			{
				// Only reached when "to" is an existing directory, so the name is taken from the
				// URL.
				String filename = URLUtil.guessFileName(from, null, null);
				if (filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				file = new File(file, filename);
			}

			// An existing file returns without a DOWNLOADING broadcast, but onHandleIntent still
			// reports it as DOWNLOADED.
			if (!forceDownload && file.exists())
				return file;

			// Keep Wi-Fi awake for the duration of the download.
			WifiManager manager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try
			{
				if (wifiLock != null)
				{
					// Not reference counted, so the single release in finally frees the lock
					// whatever happens.
					wifiLock.setReferenceCounted(false);
					try
					{
						wifiLock.acquire();
					}
					catch (UnsupportedOperationException e)
					{
						// A failed acquire is only logged; the download proceeds without the lock.
						e.printStackTrace();
					}
				}

				String toPath = file.getAbsolutePath();
				broadcastDownloading(from, toPath, intent);

				// Replaced for every download, so a cancel or onDestroy flags only the current
				// transfer.
				progressListener = new ProgressBroadcaster(from, new Intent(intent));
				Downloader.download(from, file, acceptHeader, unacceptableMimeTypes, progressListener);

				downloadedFile = file;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				broadcastError(from, e.getMessage(), intent);
			}
			finally
			{
				// The isHeld check skips release when acquire failed.
				if (wifiLock != null && wifiLock.isHeld())
				{
					wifiLock.release();
				}
			}
		}

		return downloadedFile;
	}

	/**
	 * This method sends broadcasts corresponding to a {@link #BROADCAST_ACTION_DOWNLOADING} so other components know a download has been started for
	 * a file to be saved at a particular path.
	 *
	 * @param from the URL of the file being downloaded
	 * @param to   the path where the file will be saved
	 * @param originatingIntent the original Intent used to start the service
	 */
	private void broadcastDownloading(String from, String to, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This method sends broadcasts corresponding to a {@link #BROADCAST_ACTION_ERROR} so other components know an error has occurred for
	 * a file download which will not complete.
	 * <p/>
	 * Typical reasons to call this method include invalid request parameters,
	 * or an exception occurred while downloading.
	 *
	 * @param from         the URL of the file being downloaded
	 * @param errorMessage a description of why the download failed
	 * @param originatingIntent the original Intent used to start the service
	 */
	private void broadcastError(String from, String errorMessage, Intent originatingIntent)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			broadcast.putExtras(originatingIntent);
		broadcast.putExtra(EXTRA_FROM_URI, from);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String from, Intent originatingIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originatingIntent != null)
			intent.putExtras(originatingIntent);
		intent.putExtra(EXTRA_FROM_URI, from);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was already handled in onStartCommand.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		cancelled = false;

		// These volatile fields are read by onStartCommand on the main thread while this method
		// runs on the worker thread.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);

		// A missing timestamp becomes 0, which turns off the age check on cancels.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

		String pathTo = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so an existing file is fetched again unless the caller
		// passes false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (fromUri != null && pathTo != null)
		{
			File toFile = downloadFile(fromUri, pathTo, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// Checked first, so a cancelled download is reported as cancelled even if a file came
			// back.
			if (cancelled)
			{
				broadcastCancelled(fromUri, intent);
			}
			else if (toFile != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_ACTION_DOWNLOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
					broadcast.putExtras(intent.getExtras());
				broadcast.putExtra(EXTRA_FROM_URI, fromUri);
				broadcast.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());

				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else
		{
			String errorMessage = getString(R.string.error_invalid_parameters);
			// fromUri may be null here.
			broadcastError(fromUri, errorMessage, intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				// Cancels are handled here on the main thread, because onHandleIntent handles
				// requests one at a time and would see this only after the running download.
				if (action.equals(ACTION_CANCEL))
				{
					String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
					long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

					// A cancel is ignored only when both timestamps are nonzero and it is older:
					// current 2000, cancel 1500 is ignored; a cancel with 0 always counts.
					boolean isRecentRequest = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
					// A null URI cancels whatever is running; an empty one never matches.
					boolean thisFile = (cancelUri == null) ||
							   (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isRecentRequest);

					if (thisFile)
					{
						cancelled = true;
						if (progressListener != null)
							progressListener.cancelled = true;
						// onHandleIntent also sends a CANCELLED broadcast when the download
						// returns with the flag set. Queued requests still run.
						broadcastCancelled(fromUri, intent);
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressBroadcaster implements Downloader.ProgressListener
	{
		private long totalBytes;
		private String fromUri;
		private Intent intent;
		volatile boolean cancelled;

		ProgressBroadcaster(String fromUri, Intent originatingIntent)
		{
			this.fromUri = fromUri;
			this.intent = originatingIntent;
		}

		@Override
		public final int chunkSize()
		{
			// Reports at 5% of the total but never under 2097152 bytes. 100,000,000 total gives
			// 5,000,000; 10,000,000 or an unset total of 0 gives 2097152. Very large totals clamp
			// to Integer.MAX_VALUE rather than wrap.
			return Math.max((int)(totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes)
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes)
		{
			if (!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (this.intent != null)
					intent.putExtras(this.intent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

				broadcastManager.sendBroadcast(intent);
			}

			// Progress broadcasts stop once the flag is set, and the flag is returned to the
			// caller.
			return cancelled;
		}
	}
}
