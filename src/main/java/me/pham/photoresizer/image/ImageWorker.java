/*
 * Loads bitmaps into ImageViews in the background, and the subclass supplies the decoding through
 * processBitmap. loadImage serves a hit from the memory cache directly. On a miss it puts an
 * AsyncDrawable placeholder in the view that holds its BitmapWorkerTask, so that later requests
 * for the same view can find that task and either cancel it or reuse it. The pause flag and its
 * lock let setPauseWork block and release threads that wait on the lock. Cache setup, pausing and
 * teardown go through LoadTask request codes.
 */
package me.pham.photoresizer.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

public abstract class ImageWorker {
	private boolean fadeIn = true;
	private CacheParams cacheParams;
	private Bitmap loadingBitmap; 
	/**
	 * Stays null until addImageCache runs, and again after releaseCache. Each cache method checks
	 * for null first.
	 */
	ImageCache cache;
	boolean exitTasksEarly = false;
	/**
	 * Guarded by pauseWorkLock.
	 */
	protected boolean pauseWork = false;
	final Object pauseWorkLock = new Object();
	protected Resources resources;
    
	protected ImageWorker(Context context) {
		resources = context.getResources();
	}
	
	/**
	 * The cache key is String.valueOf(data). Null data is ignored.
	 */
	public void loadImage(Object data, ImageView imageView) {
		if (data == null) {
			return;
		}

		BitmapDrawable value = null;
		if (cache != null) {
			value = cache.getBitmapDrawable(String.valueOf(data));
		}

		if (value != null) {
			// Skips setting a drawable that is already shown.
			if (imageView.getDrawable() != value) {
				imageView.setImageDrawable(value);
			}
		} else if (cancelPotentialWork(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
			// The placeholder shows loadingBitmap and links the view to its task, which
			// cancelPotentialWork and getBitmapWorkerTask rely on.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
	        task.executeOnExecutor(LoadState.EXECUTOR, data);
		}
	}
	
	public void setLoadingImage(int resId) {
		loadingBitmap = BitmapFactory.decodeResource(resources, resId);
	}
	
	/**
	 * Must be called before loadImage can hit the cache, since the cache stays null until then.
	 */
	public void addImageCache(FragmentManager fragmentManager, CacheParams cacheParams) {
		this.cacheParams = cacheParams;
		cache = ImageCache.getInstance(fragmentManager, this.cacheParams);
		// Request code 1 handled by LoadTask
        new LoadTask(this).execute(1);
	}
	
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Also lifts any pause, so that threads blocked on pauseWorkLock are woken.
        setPauseWork(false);
    }
    
    protected ImageCache getImageCache() {
    	return cache;
    }
    
    /**
     * Returns false only when the view already has a task for equal data. A task with null or
     * different data is cancelled with interruption, and loading goes on.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }
    
    /**
     * Gets the task back from the view's AsyncDrawable placeholder. A null view or any other
     * drawable gives null.
     */
    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
    	if (imageView != null) {
    		final Drawable drawable = imageView.getDrawable();
    		if (drawable instanceof AsyncDrawable) {
    			final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
    			return asyncDrawable.getBitmapWorkerTask();
    		}
    	}
    	return null;
    }
    
    protected abstract Bitmap processBitmap(Object data);
    
    void setImageWithFade(ImageView imageView, Drawable drawable) {
        if(fadeIn) {
    		// Fades from transparent to the new drawable over 200 ms. The loading bitmap is set as
    		// the background so that it shows through during the fade.
    		final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT), drawable });
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingBitmap));
            imageView.setImageDrawable(td);
            td.startTransition(200);
        } else {
            imageView.setImageDrawable(drawable);
        }
	}
    
    public void setPauseWork(boolean pauseWork) {
    	synchronized (pauseWorkLock) {
    		this.pauseWork = pauseWork;
    		// Waiting threads are woken only when the pause is lifted.
    		if (!this.pauseWork) {
    			pauseWorkLock.notifyAll();
    		}
    	}
    }
    
    public void flushCache() {
    	if (cache != null) {
    		cache.flush();
    	}
    }
    
    protected void clearCache() {
    	if (cache != null) {
    		cache.clear();
    	}
    }
    
    public void closeCache() {
    	if (cache != null) {
    		cache.close();
    	}
    }
    
    protected void releaseCache() {
    	if (cache != null) {
    		cache.release();
    		// After this call, loadImage misses every time and the flush, clear and close methods
    		// do nothing until addImageCache runs again.
    		cache = null;
    	}
    }
    
    public void onPause() {
    	// Request code 2 handled by LoadTask
    	new LoadTask(this).execute(2);
    }
    
    public void onDestroy() {
    	// Request code 3 handled by LoadTask
    	new LoadTask(this).execute(3);
    }
}
