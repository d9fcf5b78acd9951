/*
 * Shows one album's images in a GridView, lets the user toggle images into a selection, and drives
 * the action bar menu from that selection. onCreate reads the album id from the activity's intent,
 * gets the paths from ImageActivity, and builds the ImageAdapter and an ImageFetcher with a
 * thumbnail cache. onCreateView sizes square grid items from the screen width. The adapter,
 * GridScrollListener and this fragment share imageFetcher, adapter and selectedImages directly.
 * Each selection change calls invalidateMenuAndTitle, so onCreateOptionsMenu rebuilds the share
 * intent and the item visibility.
 */
package me.pham.photoresizer;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.pham.photoresizer.image.ActivityUtils;
import me.pham.photoresizer.image.CacheParams;
import me.pham.photoresizer.image.ImageFetcher;
import me.pham.picresizer.R;

/**
 * Fragment showing the images of an album in a GridView. Thumbnails are loaded asynchronously
 * by an ImageFetcher, and tapped images are toggled in the selection.
 */
public class ImageGridFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
    /**
     * Both are read from dimension resources in onCreate and used in onCreateView to derive the
     * column count.
     */
    private int thumbnailSize;
    private int thumbnailSpacing;

    ImageFetcher imageFetcher;
    ImageAdapter adapter;
    /**
     * This is a set of selected file paths, keyed by path rather than position, and it is also
     * read and rewritten by ImageAdapter.
     */
    Set selectedImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        thumbnailSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);
        selectedImages = new HashSet();

        // The cast requires the host to be ImageActivity, which supplies the album's image paths
        // and the fragment manager that the cache is attached through.
        ImageActivity activity = (ImageActivity)getActivity();
        String albumId = getActivity().getIntent().getStringExtra("resize.ALBUM_ID");
        //get photos in album
        List photoList = activity.getAlbumImages(albumId);

        adapter = new ImageAdapter(this, getActivity().getApplicationContext(), photoList);

        // The ImageFetcher takes care of loading images into our ImageView children asynchronously
        imageFetcher = new ImageFetcher(getActivity().getApplicationContext(), thumbnailSize);
        imageFetcher.setLoadingImage(R.drawable.ic_stub);

        // The thumbnail cache is named "thumbs", with its memory cache fraction set to 0.25.
        final CacheParams cacheParams = new CacheParams(getActivity().getApplicationContext(), "thumbs");
        cacheParams.setMemCacheSizePercent(0.25f);

        // Attach the cache to the fetcher
        imageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.gridView);

        // The number of columns and the column width are computed from the screen width.
        // The column width is used as the height of each item so the thumbnails are square.

        // Get screen size
        Point size = new Point();
        WindowManager windowManager = getActivity().getWindowManager();

        int screenWidth = 0;
        // Display.getSize exists only from HONEYCOMB_MR2 on, so older devices use the deprecated
        // Display.getWidth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            windowManager.getDefaultDisplay().getSize(size);
            screenWidth = size.x;
        } else {
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
        }

        // The layout is computed only once; a recreated view reuses the stored values. Example:
        // with a screen of 720, a thumbnail of 100 and spacing of 2, 720 / 102 = 7 columns.
        // Integer division already truncates, so floor changes nothing. The column width is 720 /
        // 7 - 2 = 100, which also becomes the item height.
        if (adapter.getNumColumns() == 0) {
            final int numColumns = (int) Math.floor(screenWidth /
                    (thumbnailSize + thumbnailSpacing));
            // A screen narrower than one thumbnail plus spacing gives 0 columns; nothing is stored
            // then, so the next view creation computes again.
            if (numColumns > 0) {
                final int columnWidth = (screenWidth / numColumns) - thumbnailSpacing;
                adapter.setNumColumns(numColumns);
                adapter.setItemHeight(columnWidth);
            }
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        gridView.setOnScrollListener(new GridScrollListener(this));

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables loading after onPause told the fetcher to exit early, and rebinds the grid so
        // thumbnails are requested again.
        imageFetcher.setExitTasksEarly(false);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any pause left from a fling before asking the fetcher to exit its tasks early,
        // then flushes the cache while the fragment is in the background.
        imageFetcher.setPauseWork(false);

        imageFetcher.setExitTasksEarly(true);
        imageFetcher.flushCache();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        imageFetcher.closeCache();

    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        // The path is read back from the tapped view's ViewHolder, so the toggle acts on the path
        // that view is currently bound to.
        ViewHolder holder = (ViewHolder)v.getTag();
        String path = holder.pathView.getText().toString();

        if (selectedImages == null) {
            selectedImages = new HashSet();
        }

        // Toggles membership and flips the button directly, without rebinding the whole grid.
        if (selectedImages.contains(path)) {
            selectedImages.remove(path);
            holder.toggleButton.setChecked(false);
        } else {
            selectedImages.add(path);
            holder.toggleButton.setChecked(true);
        }
        invalidateMenuAndTitle();
    }

    /**
     * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, which is how menu
     * visibility and the share intent follow the selection.
     */
    protected void invalidateMenuAndTitle() {
        getActivity().supportInvalidateOptionsMenu();
        updateTitle();
    }

    protected void updateTitle() {
        int selectedCount = 0;
        if (selectedImages != null) {
            selectedCount = selectedImages.size();
        }
        // With 3 images selected, the title is nb_selected_images formatted with 3; with none, it
        // falls back to the app name.
        if (selectedCount > 0) {
            getActivity().setTitle(getResources().getString(R.string.nb_selected_images, selectedCount));
        } else {
            getActivity().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Set the share intent for the selected images.
        MenuItem actionItem = menu.findItem(R.id.share);
        ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
        // A share intent is set only when ActivityUtils builds one for the current selection.
        Intent intent = ActivityUtils.createShareIntent(selectedImages);
        if (intent != null) {
            actionProvider.setShareIntent(intent);
        }

        MenuItem actionResize = menu.findItem(R.id.action_resize);
        MenuItem actionShare = menu.findItem(R.id.share);
        MenuItem deselectAll = menu.findItem(R.id.action_deselect_all);
        MenuItem takeAPhoto = menu.findItem(R.id.action_take_photo);

        // Change the menu depending on selected items
        if (selectedImages != null && selectedImages.size() > 0) {
            actionResize.setVisible(true);
            actionShare.setVisible(true);
            deselectAll.setVisible(true);
            takeAPhoto.setVisible(false);
        } else {
            actionResize.setVisible(false);
            actionShare.setVisible(false);
            deselectAll.setVisible(false);
            takeAPhoto.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unhandled ids return false so the event continues to other handlers.
        boolean consumed = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                ActivityUtils.navigateUp(getActivity());
                break;

            case R.id.action_resize:
                Intent resizeIntent = new Intent(getActivity().getApplicationContext(),
                        SelectSizeActivity.class);
                // The selected paths are copied into a list extra, which SelectSizeActivity reads
                // when its intent carries no send action.
                if (selectedImages != null) {
                    resizeIntent.putStringArrayListExtra("resize.IMAGES_TO_RESIZE", new ArrayList(selectedImages));
                }
                startActivity(resizeIntent);
                break;

            case R.id.action_take_photo:
                ((ImageActivity)getActivity()).takePhoto();
                break;

            case R.id.action_select_all:
                adapter.selectAll();
                break;

            case R.id.action_deselect_all:
                adapter.deselectAll();
                break;

            case R.id.action_delete:
                ((ImageActivity)getActivity()).deleteImages();
                break;

            case R.id.share_picresizer:
                ((ImageActivity)getActivity()).shareApp();
                break;

            case R.id.action_settings:
                startActivity(new Intent(getActivity().getApplicationContext(),
                        SettingsActivity.class));
                break;

            case R.id.rate_playstore:
                ((ImageActivity)getActivity()).rateApp();
                break;

            default:
                consumed = false;
                break;
        }

        return consumed;
    }
}
