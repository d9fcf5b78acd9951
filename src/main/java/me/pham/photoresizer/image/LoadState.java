/*
 * Holds one shared fixed pool of two threads, created when the class is first loaded.
 */
package me.pham.photoresizer.image;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs the thumbnail loads, two at a time.
 */
final class LoadState {
	static final Executor EXECUTOR = Executors.newFixedThreadPool(2);
}
