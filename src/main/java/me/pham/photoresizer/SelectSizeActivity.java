/*
 * Lets the user pick a target size for a batch of images and launches ResizeActivity with it.
 * Image paths come from the launching intent: either a single or multiple share, whose content or
 * file URIs are turned into file paths, or the path list sent by ImageGridFragment. onCreate lists
 * the sizes resource as "W x H" rows, with 0_0 shown as the custom size. SizeItemClickListener
 * maps a tapped row back to sizes and calls startResize or showCustomSizeDialog, whose positive
 * button also ends in startResize. With no usable paths, the activity shows a message and leaves.
 */
package me.pham.photoresizer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import me.pham.photoresizer.image.ActivityUtils;
import me.pham.picresizer.R;

public class SelectSizeActivity extends BaseActivity  {

    /**
     * Filled once in onCreate and forwarded unchanged to ResizeActivity by startResize.
     */
    private ArrayList imagePaths;
    /**
     * These are raw width_height entries; the rows are built in the same order, so a row position
     * indexes directly into this array.
     */
    String[] sizes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_size);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        ListView sizeListView = (ListView) findViewById(R.id.size_list_view);
        View   emptyView = getLayoutInflater().inflate(R.layout.empty_view, null);
        // The footer is added as not selectable, so size rows are the only items meant to reach
        // the click listener.
        sizeListView.addFooterView(emptyView, null, false);

        sizes = getResources().getStringArray(R.array.sizes);
        imagePaths = getSelectedImagePaths();

        // This covers a missing extra, a share without a stream, and URIs that resolved to no
        // path; the return stops onCreate before the list is built.
        if (imagePaths == null || imagePaths.size() == 0) {
            Toast.makeText(this, R.string.empty_image, Toast.LENGTH_LONG).show();
            ActivityUtils.navigateUp(this);
            finish();
            return;
        }

        setTitle(getResources().getString(R.string.nb_images, imagePaths.size()));

        List<String> titles = new ArrayList<String>();
        for (String size : sizes) {
            // Example: 800_600 is shown as "800 x 600", while 0_0 becomes the custom size label.
            if (!size.equals("0_0")) {
                titles.add(size.replace("_", " x "));
            } else {
                titles.add(getResources().getString(R.string.custom_size));
            }
        }
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, R.layout.item_list_size, titles);

        sizeListView.setAdapter(arrayAdapter);
        sizeListView.setOnItemClickListener(createItemClickListener());

        trackEvent("Select_Size", "Select_Size", imagePaths.size());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.simple_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed = true;
        switch (item.getItemId()) {

            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                ActivityUtils.navigateUp(this);
                break;
            case R.id.action_delete_simple:
                deleteImages();
                break;
            case R.id.share_picresizer:
                shareApp();
                break;
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.rate_playstore:
                rateApp();
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    private AdapterView.OnItemClickListener createItemClickListener() {
        return new SizeItemClickListener(this);
    }

    /**
     * Any intent without a send action is treated as coming from the image grid; the result is
     * null when the matching extra is absent.
     */
    private ArrayList getSelectedImagePaths() {
        ArrayList imagePaths = null;

        Intent intent = getIntent();
        String action = intent.getAction();

        if (Intent.ACTION_SEND.equals(action)) {
            imagePaths = getPhotosFromSingleShare(intent);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            imagePaths = getPhotosFromMultipleShare(intent);
        }  else {

            // Get resources from other activities
            imagePaths = getPhotosFromAlbum(intent);
        }

        return imagePaths;
    }

    /**
     * Retrieve single image when shared by others
     */
    private ArrayList getPhotosFromSingleShare(Intent intent) {
        ArrayList imagePathList = null;

        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A lone URI is wrapped in a list so it goes through the same toFilePaths conversion as a
        // multiple share.
        if (imageUri != null) {
            ArrayList imageUriList = new ArrayList<Uri>();
            imageUriList.add(imageUri);
            imagePathList = toFilePaths(imageUriList);
        }
        return imagePathList;
    }

    /**
     * Retrieve multiple images when shared by others
     */
    private ArrayList getPhotosFromMultipleShare(Intent intent) {
        ArrayList imagePathList = null;

        ArrayList imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            imagePathList = toFilePaths(imageUris);
        }

        return imagePathList;
    }

    private ArrayList getPhotosFromAlbum(Intent intent) {
        return intent.getStringArrayListExtra("resize.IMAGES_TO_RESIZE");
    }

    /**
     * Carries the chosen size and every collected path to ResizeActivity; it is called for preset
     * rows and by CustomSizeClickListener.
     */
    final void startResize(int targetWidth, int targetHeight) {

        Intent resizeIntent = new Intent(this,
                ResizeActivity.class);
        resizeIntent.putExtra("resize.TARGET_WIDTH", targetWidth);
        resizeIntent.putExtra("resize.TARGET_HEIGHT", targetHeight);
        resizeIntent.putStringArrayListExtra("resize.IMAGES_TO_RESIZE", imagePaths);
        startActivity(resizeIntent);
    }

    /**
     * Resolves each URI to a file path. Content URIs go through the MediaStore DATA column of the
     * first result row, file URIs use their path, and other schemes are dropped. The result can
     * therefore be shorter than the input, or empty; for example, one content URI and one http URI
     * give at most one path.
     */
    private ArrayList toFilePaths(ArrayList imageUris) {

        ArrayList filePaths = new ArrayList();

        String[] proj = {
                MediaStore.Images.Media.DATA
        };

        Cursor cursor;
        ContentResolver resolver = getContentResolver();
        Uri uri;
        String scheme;

        for (Object imageUri : imageUris) {
            uri = (Uri) imageUri;
            scheme = uri.getScheme();
            if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                // Handle content Uri
                cursor = resolver.query(uri, proj, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final int columnIndex =
                                cursor.getColumnIndex(proj[0]);

                        filePaths.add(cursor.getString(columnIndex));
                    }
                    // The cursor is closed whether or not a row was found, so each query releases
                    // it.
                    cursor.close();
                }
            } else if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                // Handle file Uri
                filePaths.add(uri.getPath());
            }
        }

        return filePaths;
    }

    final void showCustomSizeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final LayoutInflater inflater = getLayoutInflater();
        final SharedPreferences prefs = getSharedPreferences(
                "ResizePref.txt",
                Context.MODE_PRIVATE);

        final View v = inflater
                .inflate(R.layout.dialog_custom_size, null);
        final EditText widthEditText = (EditText) v
                .findViewById(R.id.custom_width);
        final EditText heightEditText = (EditText) v
                .findViewById(R.id.custom_height);
        // The fields are prefilled with the last saved custom size, or 800 x 600 the first time;
        // CustomSizeClickListener writes back to the same file and keys.
        int currentWidth = prefs.getInt("PREF_CUSTOM_WIDTH", 800);
        int currentHeight = prefs.getInt(
                "PREF_CUSTOM_HEIGHT", 600);
        widthEditText.setText(String.valueOf(currentWidth));
        heightEditText.setText(String.valueOf(currentHeight));

        // The dialog is cancelable, so back dismisses it like the cancel button; the positive
        // button hands the fields and preferences to CustomSizeClickListener.
        builder.setTitle(R.string.custom_size)
                .setCancelable(true)
                .setView(v)
                .setPositiveButton(android.R.string.yes,
                        new CustomSizeClickListener(this, widthEditText,
                                heightEditText, prefs))
                .setNegativeButton(android.R.string.cancel,
                        new CancelClickListener(this));
        final AlertDialog alert = builder.create();
        alert.show();
    }
}
