/*
 * Builds the inputs that the Robolectric tests share. These are real JPEG files on disk with an
 * EXIF orientation, rows inserted into the media content provider through the application's
 * resolver, and an options menu built the way the window builds it. A polling wait drains the main
 * looper while background tasks finish.
 */
package me.pham.photoresizer;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: JPEG files, rows of the media stand-in, the options menu, background work.
 */
final class Fixtures {

    /**
     * A JPEG whose top half is red and bottom half blue, with the given EXIF orientation.
     */
    static File jpeg(File file, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int y = 0; y < height / 2; y++) {
            for (int x = 0; x < width; x++) {
                // Green and blue vary with x and y: x=8, y=6 gives rgb(255, 30, 40).
                bitmap.setPixel(x, y, Color.rgb(255, x % 7 * 30, y % 5 * 40));
            }
        }
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation is written after compress, because compress writes no EXIF.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.saveAttributes();
        return file;
    }

    static Uri addToMedia(File file, String bucketId) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.BUCKET_ID, bucketId);
        // Gives the DATE_TAKEN ordering in getAlbumImages a value for this row.
        values.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The options menu as the window builds it, through the activity and its fragments.
     */
    static Menu menuOf(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // Create and then prepare, the two calls the window makes, so both the menu inflation and
        // the visibility rules run.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart, so about 10 seconds. Each pass idles the main
        // looper, so posted results such as onPostExecute run. The final assert fails if the
        // condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
