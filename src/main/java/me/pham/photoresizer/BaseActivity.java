/*
 * Gives the activities that extend it three menu actions and one event hook. The actions delete
 * everything in the folder of resized images, offer the app through a text share chooser and open
 * its store page. Each action then reports itself through trackEvent, which only writes one line
 * to the log.
 */
package me.pham.photoresizer;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

import me.pham.picresizer.R;

/**
 * Menu actions shared by the grid and the size list.
 */
public class BaseActivity extends SherlockFragmentActivity {

    /**
     * There is no analytics library: events go to the log.
     */
    public void trackEvent(String category, String action, long value) {
        Log.i("Event", category + " " + action + " " + value);
    }

    /**
     * Deletes the files that ResizeActivity wrote and says how many went.
     */
    public void deleteImages() {
        int deleted = 0;
        // listFiles is null when the folder is missing or can't be read; the count then stays 0
        // and the toast still shows.
        File[] files = ResizeActivity.getResizedFolder().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only files whose delete succeeds are counted; a subfolder that isn't empty fails
                // and stays.
                if (file.delete()) {
                    deleted++;
                }
            }
        }
        Toast.makeText(this, getResources().getString(R.string.deleted_images, deleted),
                Toast.LENGTH_LONG).show();
        trackEvent("Menu Action", "Delete_Images", deleted);
    }

    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getPackageName()));
        startActivity(Intent.createChooser(intent, getString(R.string.share_app)));
        trackEvent("Menu Action", "Share_App", 0);
    }

    public void rateApp() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName())));
        trackEvent("Menu Action", "Rate_App", 0);
    }
}
