/*
 * Lets the UI thread start slow disk cache calls in the background by code. It does nothing when
 * the worker has no cache or the code is not 1, 2 or 3.
 */
package me.pham.photoresizer.image;

import android.os.AsyncTask;

/**
 * Disk cache work off the UI thread: 1 opens the disk cache, 2 flushes it, 3 closes it.
 */
class LoadTask extends AsyncTask<Integer, Void, Void> {
	private final ImageWorker worker;

	LoadTask(ImageWorker worker) {
		this.worker = worker;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		ImageCache cache = worker.getImageCache();
		if (cache != null) {
			switch (params[0]) {
			case 1:
				cache.initDiskCache();
				break;
			case 2:
				cache.flush();
				break;
			case 3:
				cache.close();
				break;
			default:
				break;
			}
		}
		return null;
	}
}
