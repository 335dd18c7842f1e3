package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;

/**
 * A background task to clean up remotely downloaded images that are older than some date.
 */
public class CleanRemoteImagesTask extends BaseSASCollectorTask {

	/** The Constant TAG. */
	private final String TAG = CleanRemoteImagesTask.class.getSimpleName();

	/**
	 * Instantiates a new clean remote images task.
	 */
	public CleanRemoteImagesTask() {
		super();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ralnoro.mkt.mobile.sdk.tasks.BaseSASCollectorTask#run()
	 */
	@Override
	public void run() {
		SLog.d(TAG, "Begin remote image cleanup...");
		try {
			File remoteFilesDir = InternalSingleton.get().getRemoteFilesDir();
			// A missing directory is only logged; listFiles then returns null and the loop is
			// skipped.
			if (!remoteFilesDir.exists()) {
				// nothing to do
				SLog.d(TAG,
						"Remote image dir does not exist: "
								+ remoteFilesDir.getAbsolutePath());
			}

			// get the files to delete
			int deleted = 0;
			File[] files = remoteFilesDir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					// delete files older than 24 hours
					long diff = System.currentTimeMillis()
							- file.lastModified();
					// 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, which fits in an int.
					if (diff > (1000 * 60 * 60 * 24)) {
						try {
							if (!file.delete()) {
								SLog.e(TAG,
										"Failed to clean up remote image file: "
												+ file.getAbsolutePath());
							} else {
								deleted++;
							}
						} catch (Throwable t) {
							SLog.e(TAG,
									"Error cleaning up remote image file: "
											+ file.getAbsolutePath()
											+ " :: "
											+ t.getClass().getSimpleName()
											+ " :: " + t.getMessage());
						}

					}
				}
			}
			SLog.d(TAG, "Cleanup completed.  Deleted " + deleted);

		} catch (Throwable t) {
			SLog.e(TAG,
					"Error cleaning up remote files: "
							+ t.getClass().getSimpleName() + " :: "
							+ t.getMessage());
		}
	}

}
