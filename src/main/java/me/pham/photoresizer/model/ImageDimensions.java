/*
 * Immutable pair of int sizes, fixed at construction.
 */
package me.pham.photoresizer.model;

/**
 * Width and height in pixels, of an image or of a target box.
 */
public class ImageDimensions {
	/**
	 * Zero is accepted: ResizeActivity passes 0 when a size extra is missing.
	 */
	private final int width;
	private final int height;

	public ImageDimensions(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
