/*
 * Turns a path into a bitmap no larger than a box, using two decode passes. processBitmap uses the
 * square thumbnail size, and ResizeActivity calls decodeScaledBitmap directly with its target.
 */
package me.pham.photoresizer.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import me.pham.photoresizer.model.ImageDimensions;

/**
 * Loads image files as thumbnails that fit a square cell, turned upright by their EXIF.
 */
public class ImageFetcher extends ImageWorker {
	private int imageSize;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		setImageSize(imageSize);
	}

	public void setImageSize(int imageSize) {
		this.imageSize = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return decodeScaledBitmap(String.valueOf(data), new ImageDimensions(imageSize, imageSize));
	}

	/**
	 * Decodes the file sampled down towards the box, then scales it to fit the box either way
	 * round, never enlarged, and turns it upright. Null when the file can't be decoded.
	 */
	public static Bitmap decodeScaledBitmap(String path, ImageDimensions box) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The bounds-only pass leaves sizes that aren't positive when BitmapFactory can't read the
		// file as an image.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		final int srcWidth = options.outWidth;
		final float scale = ImageUtils.calculateScale(
				new ImageDimensions(srcWidth, options.outHeight), box);

		options.inJustDecodeBounds = false;
		options.inSampleSize = ImageUtils.sampleSizeFor(scale);
		final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		// The scale still left after sampling.
		final float remainingScale = scale * srcWidth / bitmap.getWidth();
		// For a 4000-wide source, scale 0.1 and a decode 1000 wide, the scale left is
		// 0.1*4000/1000 = 0.4, which again gives 400 wide.
		return ImageUtils.applyExifTransform(bitmap, remainingScale,
				ImageUtils.readExifInfo(path, options.outMimeType));
	}
}
