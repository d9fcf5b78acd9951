/*
 * Reads the image paths and the target size from its intent, and the JPEG quality from the default
 * preferences, then hands them to ResizeTask, which runs off the UI thread. For each path the task
 * decodes a scaled bitmap through ImageFetcher, writes it into getResizedFolder() and copies the
 * source's EXIF. onProgressUpdate and onPostExecute update the bar and the status text on the UI
 * thread. The bar's max is the number of paths, so the number of failures is max minus saved.
 */
package me.pham.photoresizer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import me.pham.photoresizer.image.ImageFetcher;
import me.pham.photoresizer.image.ImageUtils;
import me.pham.photoresizer.model.ImageDimensions;
import me.pham.picresizer.R;

/**
 * Resizes the given images in the background into the folder of resized images, as JPEGs at the
 * quality setting, and shows the progress, then how many were saved and where.
 */
public class ResizeActivity extends BaseActivity {

    private ProgressBar progressBar;
    private TextView statusView;

    /**
     * The one folder of resized images, under the public Pictures folder.
     */
    public static File getResizedFolder() {
        // Builds a new File on each call and creates nothing on disk; ResizeTask and
        // BaseActivity.deleteImages both use it, so they agree on one folder.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Resized");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resize);
        progressBar = (ProgressBar) findViewById(R.id.resize_progress);
        statusView = (TextView) findViewById(R.id.resize_status);

        ArrayList<String> paths = getIntent().getStringArrayListExtra("resize.IMAGES_TO_RESIZE");
        // A missing size extra gives 0 for that side.
        int targetWidth = getIntent().getIntExtra("resize.TARGET_WIDTH", 0);
        int targetHeight = getIntent().getIntExtra("resize.TARGET_HEIGHT", 0);
        // The preference holds a string, and 90 is used when it was never set.
        int quality = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this)
                .getString("quality", "90"));

        // The max is set before the task starts, so progress values 0 to size-1 and the final max
        // all fit the bar.
        progressBar.setMax(paths.size());
        new ResizeTask(new ImageDimensions(targetWidth, targetHeight), quality)
                .execute(paths.toArray(new String[paths.size()]));
        trackEvent("Resize", targetWidth + "x" + targetHeight, paths.size());
    }

    private class ResizeTask extends AsyncTask<String, Integer, Integer> {
        private final ImageDimensions target;
        private final int quality;
        /**
         * Set when the task is built on the UI thread, then read by the worker thread and by
         * onPostExecute.
         */
        private final File folder = getResizedFolder();

        ResizeTask(ImageDimensions target, int quality) {
            this.target = target;
            this.quality = quality;
        }

        @Override
        protected Integer doInBackground(String... paths) {
            folder.mkdirs();
            int saved = 0;
            for (int i = 0; i < paths.length; i++) {
                // Published before the image is worked on: i is 0-based and is shown as i+1 of the
                // total, so 0 of 3 reads as 1 of 3.
                publishProgress(i, paths.length);
                if (resize(paths[i])) {
                    saved++;
                }
            }
            return saved;
        }

        /**
         * Writes one resized copy, named after its size and source, with the source's EXIF
         * tags. False when the file can't be decoded or written.
         */
        private boolean resize(String path) {
            Bitmap bitmap = ImageFetcher.decodeScaledBitmap(path, target);
            if (bitmap == null) {
                return false;
            }
            // Only the last extension is stripped: holiday.2.jpg becomes holiday.2, and a name
            // with no dot stays whole.
            String name = new File(path).getName().replaceFirst("\\.[^.]*$", "");
            // For a 640x480 target and IMG_1.png the file is 640x480_IMG_1.jpg.
            File dest = new File(folder, target.getWidth() + "x" + target.getHeight() + "_"
                    + name + ".jpg");
            try {
                FileOutputStream out = new FileOutputStream(dest);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("ResizeActivity", path, e);
                return false;
            } finally {
                // The bitmap is recycled on every way out, after a write or after an IOException.
                bitmap.recycle();
            }
            // Runs only after a successful write, because the failure branch has already returned.
            ImageUtils.copyExif(path, dest.getPath());
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
            statusView.setText(getString(R.string.resizing, values[0] + 1, values[1]));
        }

        @Override
        protected void onPostExecute(Integer saved) {
            progressBar.setProgress(progressBar.getMax());
            // Arguments in order: the saved count, the folder path and the failures as max minus
            // saved; 5 paths with 4 saved gives 1.
            statusView.setText(getString(R.string.resize_done, saved, folder.getPath(),
                    progressBar.getMax() - saved));
        }
    }
}
