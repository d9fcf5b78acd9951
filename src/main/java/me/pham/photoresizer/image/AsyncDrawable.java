/*
 * Pairs a placeholder bitmap with the task that loads the real one. The reference is weak, so the
 * task can be collected once nothing else holds it, and getBitmapWorkerTask then returns null.
 */
package me.pham.photoresizer.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * The loading image shown while a task works, holding that task so a new load can cancel it.
 */
class AsyncDrawable extends BitmapDrawable {
	private final WeakReference<BitmapWorkerTask> taskReference;

	AsyncDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask task) {
		super(resources, bitmap);
		taskReference = new WeakReference<BitmapWorkerTask>(task);
	}

	BitmapWorkerTask getBitmapWorkerTask() {
		return taskReference.get();
	}
}
