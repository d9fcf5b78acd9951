/*
 * Immutable holder of three values taken from an image's EXIF, all set once in the constructor.
 */
package me.pham.photoresizer.model;

/**
 * How an image is stored against how it is shown: a clockwise rotation, a horizontal mirror and
 * the EXIF date.
 */
public class ExifInfo {
	private final int rotation;
	private final boolean flip;
	private final String time;

	public ExifInfo(int rotation, boolean flip, String time) {
		this.rotation = rotation;
		this.flip = flip;
		this.time = time;
	}

	public int getRotation() {
		return rotation;
	}

	public boolean isFlipped() {
		return flip;
	}
}
