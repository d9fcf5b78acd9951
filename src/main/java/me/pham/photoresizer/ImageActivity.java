/*
 * Hosts the grid fragment of the device's images and adds a camera route into resizing. onCreate
 * adds one ImageGridFragment unless a restored one already exists, and getAlbumImages reads file
 * paths from the media provider. takePhoto remembers its target in photoFile, and onActivityResult
 * sends that single path to SelectSizeActivity after a successful capture. The path goes under the
 * same extra key that ResizeActivity reads.
 */
package me.pham.photoresizer;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.actionbarsherlock.view.Menu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.pham.picresizer.R;

/**
 * The launcher: the grid of the device's images, or of one album's.
 */
public class ImageActivity extends BaseActivity {
    private static final String GRID_FRAGMENT_TAG = "ImageGridFragment";
    private static final int REQUEST_TAKE_PHOTO = 1;

    /**
     * The file the camera app is asked to write.
     */
    private File photoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment under its tag, so adding
        // it again would stack a second grid.
        if (getSupportFragmentManager().findFragmentByTag(GRID_FRAGMENT_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new ImageGridFragment(), GRID_FRAGMENT_TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.image_menu, menu);
        return true;
    }

    /**
     * Paths of all images, newest first, or of one album's when albumId is given.
     */
    public List getAlbumImages(String albumId) {
        List paths = new ArrayList();
        String selection = null;
        String[] selectionArgs = null;
        // A null albumId leaves the selection and its arguments null, so the query returns every
        // image on external storage.
        if (albumId != null) {
            selection = MediaStore.Images.Media.BUCKET_ID + " = ?";
            selectionArgs = new String[] { albumId };
        }
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Column 0 is DATA, the file path, since it is the only column asked for.
                paths.add(cursor.getString(0));
            }
            cursor.close();
        }
        return paths;
    }

    /**
     * Asks the camera app for a picture into a new file of the public Pictures folder.
     */
    public void takePhoto() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        // The name comes from the current time in milliseconds, so photos taken at least a
        // millisecond apart get different names.
        photoFile = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        trackEvent("Menu Action", "Take_Photo", 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns RESULT_CANCELED and starts nothing; photoFile is null when
        // takePhoto has not run on this instance.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK && photoFile != null) {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(photoFile.getPath());
            startActivity(new Intent(this, SelectSizeActivity.class)
                    .putStringArrayListExtra("resize.IMAGES_TO_RESIZE", paths));
        }
    }
}
