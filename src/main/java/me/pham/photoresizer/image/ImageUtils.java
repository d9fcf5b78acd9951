/*
 * Static helpers for resizing a photo. calculateScale works out a factor that fits a source image
 * inside a target box, and sampleSizeFor turns that factor into a power-of-two decode sample size.
 * readExifInfo gets orientation and capture time as an ExifInfo, which applyExifTransform then
 * uses to scale, mirror and rotate the bitmap in a single matrix pass. copyExif copies a fixed set
 * of metadata tags from the source file into the destination file. The methods keep no state of
 * their own.
 */
package me.pham.photoresizer.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;
import me.pham.photoresizer.model.ExifInfo;
import me.pham.photoresizer.model.ImageDimensions;

public class ImageUtils {

	/**
	 * Fits the source inside the target box, returning a factor of 1 whenever either side would
	 * not shrink, so images are never enlarged. For example, 4000x3000 into 1600x1200 gives ratios
	 * 2.5 and 2.5 and returns 1600/4000 = 0.4.
	 */
	public static float calculateScale(ImageDimensions srcDims,
			ImageDimensions dstDims) {
		int srcWidth = srcDims.getWidth();
		int srcHeight = srcDims.getHeight();
		int dstWidth;
		int dstHeight;
		// The box is turned to match the source's orientation, so a 3000x4000 portrait fits into
		// 1200x1600 and also gets 0.4.
		if (srcWidth >= srcHeight) {
			dstWidth = dstDims.getWidth();
			dstHeight = dstDims.getHeight();
		} else {
			dstWidth = dstDims.getHeight();
			dstHeight = dstDims.getWidth();
		}

		double widthRatio = (double) srcWidth / dstWidth;
		double heightRatio = (double) srcHeight / dstHeight;

		// The larger ratio is the side that limits the fit, and the other target side is shrunk to
		// keep the aspect ratio.
		if (widthRatio >= heightRatio) {
			dstHeight = (int) (srcHeight / widthRatio);
		} else {
			dstWidth = (int) (srcWidth / heightRatio);
		}

		if ((dstWidth < srcWidth) && (dstHeight < srcHeight)) {
			return (float) dstWidth / srcWidth;
		}
		return 1;
	}

	/**
	 * Returns the largest power of two not above 1/scale. For example, 0.4 gives log2(2.5) ≈ 1.32,
	 * cut to 1, so the result is 2. A scale of 0 is treated as 1, which gives 1.
	 */
	public static int sampleSizeFor(float scale) {
		int power = (int) (Math.log(1f / (scale == 0 ? 1 : scale)) / Math
				.log(2));
		return (int) Math.pow(2d, power);
	}

	/**
	 * Orientation is read only for JPEG, but the date and time tag is read for any type. If
	 * reading fails, the result falls back to no rotation, no flip and a null time.
	 */
	public static ExifInfo readExifInfo(String filePath, String mimeType) {
		int rotation = 0;
		boolean flip = false;
		String time = null;
		try {
			ExifInterface exif = new ExifInterface(filePath);
			if ("image/jpeg".equalsIgnoreCase(mimeType)) {
				int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (exifOrientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					rotation = 0;
					flip = false;
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					rotation = 0;
					flip = true;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					flip = false;
					break;
				// A vertical flip is expressed as a 180-degree rotation combined with the
				// horizontal mirror that applyExifTransform applies.
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					rotation = 180;
					flip = true;
					break;
				// Transpose and transverse combine a mirror with a 270 or 90 degree rotation.
				case ExifInterface.ORIENTATION_TRANSPOSE:
					rotation = 270;
					flip = true;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					flip = false;
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					rotation = 90;
					flip = true;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					flip = false;
					break;
				default:
					break;
				}
			}
			time = exif.getAttribute(ExifInterface.TAG_DATETIME);
		} catch (Exception e) {
			Log.i("Can't read EXIF tags from file [%s]", filePath);
		}

		return new ExifInfo(rotation, flip, time);
	}

	/**
	 * Expects a non-null exifInfo. Whenever a new bitmap is produced, the input bitmap is
	 * recycled, so callers must use only the returned bitmap afterwards.
	 */
	public static Bitmap applyExifTransform(Bitmap bitmap, float scale, ExifInfo exifInfo) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		boolean transformed = false;
		// The steps run in a fixed order: scale, then a horizontal mirror, then rotation. The
		// matrix uses setScale first and postScale and postRotate after it, so changing the order
		// changes the result.
		if (Float.compare(scale, 1.0F) != 0) {
			matrix.setScale(scale, scale);
			transformed = true;
		}
		if (exifInfo.isFlipped()) {
			matrix.postScale(-1.0F, 1.0F);
			transformed = true;
		}
		if (exifInfo.getRotation() != 0) {
			matrix.postRotate(exifInfo.getRotation());
			transformed = true;
		}
		if (transformed) {
			Bitmap transformedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			// createBitmap can hand back the same instance, and recycling that instance would
			// destroy the result.
			if (transformedBitmap != bitmap) {
				bitmap.recycle();
			}
			return transformedBitmap;
		}
		return bitmap;
	}
	
	/**
	 * A null destPath does nothing. Any failure is logged and not rethrown, so the destination may
	 * end up with none of the tags.
	 */
	public static void copyExif(String srcPath, String destPath) {
		if (destPath != null) {
			try {
				ExifInterface srcExif = new ExifInterface(srcPath);
				ExifInterface destExif = new ExifInterface(destPath);
				
				// Maybe there is a better (and more flexible) way to get all attributes at once...
				
				String aperture = srcExif.getAttribute(ExifInterface.TAG_APERTURE);
				String exposureTime = srcExif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
				String iso = srcExif.getAttribute(ExifInterface.TAG_ISO);
				
				String dateTime = srcExif.getAttribute(ExifInterface.TAG_DATETIME);
				String flash = srcExif.getAttribute(ExifInterface.TAG_FLASH);
				String focalLength = srcExif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
				String altitude = srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				String altitudeRef = srcExif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
				String datestamp = srcExif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
				String latitude = srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
				String latitudeRef = srcExif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				String longitude = srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
				String longitudeRef = srcExif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
				String processingMethod = srcExif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
				String timestamp = srcExif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
				String make = srcExif.getAttribute(ExifInterface.TAG_MAKE);
				String model = srcExif.getAttribute(ExifInterface.TAG_MODEL);
				String whiteBal = srcExif.getAttribute(ExifInterface.TAG_WHITE_BALANCE);
				
				// Aperture, exposure time and ISO are only written when supported
				if (ActivityUtils.isExtendedExifSupported()) {
					if (aperture != null) {
						destExif.setAttribute(ExifInterface.TAG_APERTURE, aperture);
					}
					if (exposureTime != null) {
						destExif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, exposureTime);
					}
					if (iso != null) {
						destExif.setAttribute(ExifInterface.TAG_ISO, iso);
					}
				}
				
				// Each tag is written only when the source has it, so a tag already in the
				// destination is kept rather than cleared.
				if (dateTime != null) {
					destExif.setAttribute(ExifInterface.TAG_DATETIME, dateTime);
				}
				if (flash != null) {
					destExif.setAttribute(ExifInterface.TAG_FLASH, flash);
				}
				if (focalLength != null) {
					destExif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, focalLength);
				}
				if (altitude != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, altitude);
				}
				if (altitudeRef != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, altitudeRef);
				}
				if (datestamp != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, datestamp);
				}
				if (latitude != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, latitude);
				}
				if (latitudeRef != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitudeRef);
				}
				if (longitude != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, longitude);
				}
				if (longitudeRef != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitudeRef);
				}
				if (processingMethod != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, processingMethod);
				}
				if (timestamp != null) {
					destExif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, timestamp);
				}
				if (make != null) {
					destExif.setAttribute(ExifInterface.TAG_MAKE, make);
				}
				if (model != null) {
					destExif.setAttribute(ExifInterface.TAG_MODEL, model);
				}
				if (whiteBal != null) {
					destExif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, whiteBal);
				}
				
				// None of the setAttribute calls above reach the destination file until this save
				// runs.
				destExif.saveAttributes();
			} catch (Exception e) {
				Log.e("Exif Error", destPath, e);
			}
		}
	}
}
