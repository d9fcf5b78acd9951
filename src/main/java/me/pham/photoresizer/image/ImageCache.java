/*
 * Keeps two levels under the same string key: an LruCache of drawables sized in kilobytes, and a
 * DiskLruCache keyed by the MD5 hex of that string. One instance lives in a RetainFragment per
 * fragment manager. diskCacheLock guards all disk access, and readers block until initDiskCache
 * has run once. clear sets that waiting state again and reopens the disk cache. After close or
 * release diskCache is null, so adds write only to memory and disk reads return null.
 */
package me.pham.photoresizer.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bitmaps in a memory cache, and as JPEGs in a disk cache under the folder that CacheParams names.
 */
public class ImageCache {
	private static final String TAG = "ImageCache";

	private final CacheParams cacheParams;
	private final LruCache<String, BitmapDrawable> memoryCache;
	private DiskLruCache diskCache;
	private final Object diskCacheLock = new Object();
	/**
	 * Starts true, so a read that arrives before initDiskCache waits instead of missing.
	 */
	private boolean diskCacheStarting = true;

	private ImageCache(CacheParams cacheParams) {
		this.cacheParams = cacheParams;
		memoryCache = new LruCache<String, BitmapDrawable>(cacheParams.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				final Bitmap bitmap = value.getBitmap();
				// Bytes divided by 1024, at least 1: a 100x100 ARGB_8888 bitmap has 400 bytes a
				// row, 40000 in all, so it counts 39, and a tiny one still counts 1.
				return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
			}
		};
	}

	/**
	 * The cache kept in a retained fragment, so that it outlives the activity's re-creation.
	 */
	public static ImageCache getInstance(FragmentManager fragmentManager, CacheParams cacheParams) {
		RetainFragment fragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
		if (fragment == null) {
			fragment = new RetainFragment();
			// commitAllowingStateLoss lets the add go through even after the activity's state has
			// been saved.
			fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
		}
		if (fragment.cache == null) {
			fragment.cache = new ImageCache(cacheParams);
		}
		return fragment.cache;
	}

	/**
	 * Opens the disk cache; readers wait for it.
	 */
	public void initDiskCache() {
		synchronized (diskCacheLock) {
			// Opens only when the cache is absent or closed, so a second call keeps the open one.
			// The flag is cleared and waiters are woken even when opening fails.
			if (diskCache == null || diskCache.isClosed()) {
				try {
					cacheParams.diskCacheDir.mkdirs();
					// App version 1 and one value per entry; value index 0 holds the JPEG.
					diskCache = DiskLruCache.open(cacheParams.diskCacheDir, 1, 1,
							cacheParams.diskCacheSize);
				} catch (IOException e) {
					Log.e(TAG, "initDiskCache", e);
				}
			}
			diskCacheStarting = false;
			diskCacheLock.notifyAll();
		}
	}

	public void addBitmapToCache(String data, BitmapDrawable value) {
		memoryCache.put(data, value);
		synchronized (diskCacheLock) {
			if (diskCache == null) {
				return;
			}
			try {
				final String key = hashKeyForDisk(data);
				final DiskLruCache.Snapshot snapshot = diskCache.get(key);
				// An existing entry is kept as it is and its snapshot closed. edit returns null
				// while another editor holds the key, and then nothing is written.
				if (snapshot != null) {
					snapshot.close();
				} else {
					final DiskLruCache.Editor editor = diskCache.edit(key);
					if (editor != null) {
						final OutputStream out = editor.newOutputStream(0);
						// Stored as JPEG at quality 70, so the disk copy loses alpha and some
						// detail compared with the memory copy.
						value.getBitmap().compress(Bitmap.CompressFormat.JPEG, 70, out);
						out.close();
						editor.commit();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "addBitmapToCache", e);
			}
		}
	}

	public BitmapDrawable getBitmapDrawable(String data) {
		return memoryCache.get(data);
	}

	public Bitmap getBitmapFromDiskCache(String data) {
		synchronized (diskCacheLock) {
			// The loop guards against spurious wake-ups; an interrupt gives up with null.
			while (diskCacheStarting) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			if (diskCache == null) {
				return null;
			}
			try {
				final DiskLruCache.Snapshot snapshot = diskCache.get(hashKeyForDisk(data));
				if (snapshot == null) {
					return null;
				}
				final InputStream in = snapshot.getInputStream(0);
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "getBitmapFromDiskCache", e);
				return null;
			}
		}
	}

	/**
	 * Empties both caches; the disk cache opens again empty.
	 */
	public void clear() {
		memoryCache.evictAll();
		synchronized (diskCacheLock) {
			// Set before the delete, so readers wait until initDiskCache below opens an empty
			// cache.
			diskCacheStarting = true;
			if (diskCache != null) {
				try {
					diskCache.delete();
				} catch (IOException e) {
					Log.e(TAG, "clear", e);
				}
				diskCache = null;
			}
		}
		initDiskCache();
	}

	public void flush() {
		synchronized (diskCacheLock) {
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					diskCache.flush();
				} catch (IOException e) {
					Log.e(TAG, "flush", e);
				}
			}
		}
	}

	public void close() {
		synchronized (diskCacheLock) {
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					diskCache.close();
				} catch (IOException e) {
					Log.e(TAG, "close", e);
				}
			}
			diskCache = null;
		}
	}

	/**
	 * Frees the memory cache and closes the disk cache, keeping its files.
	 */
	public void release() {
		memoryCache.evictAll();
		close();
	}

	private static String hashKeyForDisk(String data) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			// Signum 1 reads the digest as positive; toString(16) drops leading zeros, so a key
			// can be shorter than 32 characters.
			return new BigInteger(1, digest.digest(data.getBytes("UTF-8"))).toString(16);
		} catch (Exception e) {
			// Every Java platform is required to provide MD5 and UTF-8, so this is not expected to
			// run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Retained across configuration changes; holds the cache.
	 */
	public static class RetainFragment extends Fragment {
		ImageCache cache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Keeps this fragment instance, and with it the cache, across configuration changes.
			setRetainInstance(true);
		}
	}
}
