/*
 * Holds the defaults that ImageCache reads: a 5 MB memory cache counted in kilobytes and a 10 MB
 * disk cache counted in bytes.
 */
package me.pham.photoresizer.image;

import android.content.Context;

import java.io.File;

/**
 * Sizes and place of an ImageCache: the disk cache is a folder of the app's cache dir.
 */
public class CacheParams {
	int memCacheSize = 5 * 1024; // in kilobytes
	int diskCacheSize = 10 * 1024 * 1024; // in bytes
	final File diskCacheDir;

	public CacheParams(Context context, String diskCacheDirectoryName) {
		diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
	}

	/**
	 * Sets the memory cache to a share (0.01 to 0.8) of the VM's maximum memory.
	 */
	public void setMemCacheSizePercent(float percent) {
		// The result is in kilobytes, like the memory cache's sizeOf: 0.25 of a 64 MB heap gives
		// 16384.
		memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
	}
}
