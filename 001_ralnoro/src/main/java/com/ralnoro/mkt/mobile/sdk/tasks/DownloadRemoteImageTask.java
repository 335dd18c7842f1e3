package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * A background task that downloads a remote image
 */
public class DownloadRemoteImageTask extends BaseSASCollectorTask {

	/** The TAG. */
	private static final String TAG = DownloadRemoteImageTask.class
			.getSimpleName();

	/**
	 * thread synchronization.
	 */
	private static Object lock = new Object();

	/** The url. */
	private String url;

	/** The callback. */
	private Callback callback;

	/** The local file path. */
	private String localFilePath;

	/**
	 * Instantiates a new DownloadRemoteImageTask.
	 *
	 * @param url
	 *            the url
	 * @param callback
	 *            the callback
	 */
	public DownloadRemoteImageTask(String url, Callback callback) {
		super();
		this.url = url;
		this.callback = callback;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Empty or null URLs fail early without touching the file system.
		if (url == null || url.length() == 0) {
			String msg = "Invalid input URL: " + url;
			SLog.e(TAG, msg);
			if (callback != null) {
				callback.downloadFailure(msg);
			}
			return;
		}

		FileOutputStream fos = null;
		InputStream is = null;
		try {

			// make sure our remote file directory exists
			File remoteFilesDir = InternalSingleton.get().getRemoteFilesDir();
			if (!remoteFilesDir.exists()) {
				if (!remoteFilesDir.mkdirs()) {
					String msg = "Failed to create remote image dir structure at "
							+ remoteFilesDir.getAbsolutePath();
					SLog.e(TAG, msg);
					if (callback != null) {
						callback.downloadFailure(msg);
					}
					return;
				}
			}

			// A random name keeps concurrent downloads from writing to the same file.
			File localFile = new File(remoteFilesDir, UUID.randomUUID()
					.toString());
			// The file is created before connecting, so a failed or non-200 download leaves an
			// empty or partial file; the cleanup task later removes it once it is a day old.
			fos = new FileOutputStream(localFile);

			// the URL
			URL downloadURL = new URL(url);
			SLog.d(TAG, "Downloading %s", downloadURL);
			URLConnection connection = downloadURL.openConnection();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConn = (HttpURLConnection) connection;

				// make sure we received a 200
				if (httpConn.getResponseCode() == 200) {

					// read the input from the response
					byte[] bytes = new byte[1024];
					int read = -1;
					int totalread = 0;
					is = connection.getInputStream();
					// read returns -1 at end of stream; a 0 return would also end the loop.
					while ((read = is.read(bytes)) > 0) {
						totalread += read;
						fos.write(bytes, 0, read);
					}
					SLog.d(TAG, "Download complete %d bytes", totalread);

					// store the local file path for the callback
					this.localFilePath = localFile.getAbsolutePath();
				} else {
					String msg = "Unexpected HTTP response: "
							+ httpConn.getResponseCode();
					SLog.e(TAG, msg);
					httpConn.disconnect();
					if (callback != null) {
						callback.downloadFailure(msg);
					}
				}
			} else {
				String msg = "Unexpected URLConnection type: "
						+ connection.getClass().getName();
				SLog.e(TAG, msg);
				if (callback != null) {
					callback.downloadFailure(msg);
				}
			}

		} catch (Throwable t) {
			SLog.e(t, TAG, "Exception while downloading remote image.");
			if (callback != null) {
				callback.downloadFailure("Exception while downloading remote image: "
						+ t.getClass().getName());
			}
		} finally {
			// Both streams are closed in one try, so a failure closing fos skips closing is.
			try {
				if (fos != null) {
					fos.close();
				}
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				SLog.e(e, TAG,
						"Error closing remote download resources: "
								+ e.getMessage());
			}
			// The success callback runs only after the streams are closed, so the file is complete
			// when handed over.
			if (callback != null && this.localFilePath != null) {
				try {
					callback.downloadComplete(localFilePath);
				} catch (Exception e) {
					SLog.e(e, TAG, "Error executing download callback: %s",
							e.getMessage());
				}
			}
		}
	}

	/**
	 * The Interface Callback.
	 */
	public interface Callback {

		/**
		 * Download complete.
		 *
		 * @param localFilePath
		 *            the local file path
		 */
		public void downloadComplete(String localFilePath);

		/**
		 * Download failure.
		 *
		 * @param reason
		 *            the reason
		 */
		public void downloadFailure(String reason);
	}

}
