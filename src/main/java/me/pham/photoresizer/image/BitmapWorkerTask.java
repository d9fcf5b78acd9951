/*
 * Runs one load per ImageView in the background and shares the pause and exit flags of its
 * ImageWorker. doInBackground blocks on pauseWorkLock while pauseWork is set and checks stopped()
 * before each costly step. onPostExecute passes the drawable to setImageWithFade only while the
 * view still belongs to this task.
 */
package me.pham.photoresizer.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads one image for an ImageView: from the disk cache, else through processBitmap, then stores
 * it in the cache. Waits while the worker is paused and gives up once the view shows other work.
 */
class BitmapWorkerTask extends AsyncTask<Object, Void, BitmapDrawable> {
	Object data;
	private final ImageWorker worker;
	private final WeakReference<ImageView> imageViewReference;

	BitmapWorkerTask(ImageWorker worker, ImageView imageView) {
		this.worker = worker;
		imageViewReference = new WeakReference<ImageView>(imageView);
	}

	@Override
	protected BitmapDrawable doInBackground(Object... params) {
		data = params[0];
		final String key = String.valueOf(data);

		synchronized (worker.pauseWorkLock) {
			// The loop checks again after each wake-up, so a notify that leaves pauseWork set
			// means another wait; a cancel ends the wait only after something notifies the lock.
			while (worker.pauseWork && !isCancelled()) {
				try {
					worker.pauseWorkLock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
		}

		final ImageCache cache = worker.getImageCache();
		Bitmap bitmap = null;
		// stopped() is checked before each load, so a view that was reused for another image skips
		// both the disk read and the decode.
		if (cache != null && !stopped()) {
			bitmap = cache.getBitmapFromDiskCache(key);
		}
		if (bitmap == null && !stopped()) {
			bitmap = worker.processBitmap(data);
		}
		if (bitmap == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(worker.resources, bitmap);
		if (cache != null) {
			// Cached even when the view has moved on, so a later request for the same key finds
			// it.
			cache.addBitmapToCache(key, drawable);
		}
		return drawable;
	}

	@Override
	protected void onPostExecute(BitmapDrawable value) {
		final ImageView imageView = getAttachedImageView();
		if (value != null && imageView != null && !worker.exitTasksEarly) {
			worker.setImageWithFade(imageView, value);
		}
	}

	private boolean stopped() {
		// Any one of three ends the load: a cancel, the worker's exit flag, or the view showing
		// another task's drawable.
		return isCancelled() || worker.exitTasksEarly || getAttachedImageView() == null;
	}

	/**
	 * The view, while it still shows this task's loading image.
	 */
	private ImageView getAttachedImageView() {
		final ImageView imageView = imageViewReference.get();
		return ImageWorker.getBitmapWorkerTask(imageView) == this ? imageView : null;
	}
}
