/*
 * Static helpers for activities: a multi-file share intent built from a set of paths, Up
 * navigation to the parent declared in the manifest, and an API level check.
 */
package me.pham.photoresizer.image;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NavUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

public class ActivityUtils {

	/**
	 * The selected files as stream URIs of type image/*, or null when nothing is selected.
	 */
	public static Intent createShareIntent(Set selectedImages) {
		if (selectedImages == null || selectedImages.isEmpty()) {
			return null;
		}
		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The set is raw, so each element is cast to String; an element of any other type throws
		// ClassCastException.
		for (Object path : selectedImages) {
			uris.add(Uri.fromFile(new File((String) path)));
		}
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("image/*");
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		return intent;
	}

	/**
	 * Goes to the parent that the manifest declares for the activity.
	 */
	public static void navigateUp(Activity activity) {
		NavUtils.navigateUpFromSameTask(activity);
	}

	/**
	 * Aperture, exposure time and ISO tags came with API 11.
	 */
	public static boolean isExtendedExifSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
