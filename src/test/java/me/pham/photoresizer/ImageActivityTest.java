/*
 * Drives ImageActivity under Robolectric with native graphics, against a provider registered for
 * the media authority that holds two JPEGs. a.jpg is 400x300 with orientation 6 in bucket 1, and
 * b.jpg is 300x400 and upright in bucket 2. The tests cover album filtering and thumbnail loading,
 * pausing loads during a fling, selection by tap and by menu, and the share, resize and camera
 * flows. The app-level menu actions are covered too, with results read from the views, the title
 * or the next started intent.
 */
package me.pham.photoresizer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import me.pham.photoresizer.stubs.MediaProvider;
import me.pham.picresizer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageActivityTest {
    /**
     * A new folder for each test, deleted afterwards, so files don't carry over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File landscape;
    private File portrait;

    @Before
    public void setUp() throws Exception {
        // Registered before any activity starts, so the query in getAlbumImages reaches it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // EXIF orientation 6 marks an image stored on its side; 1 is upright.
        landscape = Fixtures.jpeg(folder.newFile("a.jpg"), 400, 300, 6);
        portrait = Fixtures.jpeg(folder.newFile("b.jpg"), 300, 400, 1);
        Fixtures.addToMedia(landscape, "1");
        Fixtures.addToMedia(portrait, "2");
    }

    private static ImageActivity start(Intent intent) {
        ImageActivity activity = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
        // Runs whatever the setup posted to the main looper before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GridView grid(Activity activity) {
        return (GridView) activity.findViewById(R.id.gridView);
    }

    private static boolean visible(Menu menu, int id) {
        return menu.findItem(id).isVisible();
    }

    @Test
    public void browseShowsAllImagesOrOneAlbumWithUprightCachedThumbnails() throws Exception {
        // With no album extra, both images are listed.
        assertEquals(2, grid(start(new Intent())).getAdapter().getCount());

        // Bucket 1 holds only a.jpg, so there is one cell whose item is its path.
        ImageActivity activity = start(new Intent().putExtra("resize.ALBUM_ID", "1"));
        GridView album = grid(activity);
        assertEquals(1, album.getAdapter().getCount());
        assertEquals(landscape.getPath(), album.getAdapter().getItem(0));

        // 400 x 300 stored with orientation 6: shown portrait, sized to the cell.
        ImageView thumbnail = (ImageView) album.getChildAt(0).findViewById(R.id.image_grid);
        // Faded in once loaded, then set straight from the memory cache.
        Fixtures.waitFor(() -> thumbnail.getDrawable() instanceof TransitionDrawable
                || thumbnail.getDrawable().getClass() == BitmapDrawable.class);
        Drawable drawable = thumbnail.getDrawable();
        // Unwraps the fade: layer 1 is the loaded image.
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The turned thumbnail is as tall as the cell and its width is three quarters of its
        // height, so a height of 300 gives 225.
        assertEquals(album.getChildAt(0).getLayoutParams().height, bitmap.getHeight());
        assertEquals(bitmap.getHeight() * 3 / 4, bitmap.getWidth());
        // DiskLruCache names value 0 of each entry with the suffix .0, so this shows that a disk
        // entry was written.
        assertTrue(Arrays.asList(new File(activity.getCacheDir(), "thumbs").list()).stream()
                .anyMatch(name -> name.endsWith(".0")));
    }

    @Test
    public void flingPausesThumbnailLoading() throws Exception {
        ImageActivity activity = start(new Intent().putExtra("resize.ALBUM_ID", "1"));
        ImageGridFragment fragment = (ImageGridFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        // A listener on the same fragment, called by hand here instead of by real scrolling.
        GridScrollListener listener = new GridScrollListener(fragment);
        ImageView view = new ImageView(activity);

        // The fling pauses the fetcher before the load is requested.
        listener.onScrollStateChanged(grid(activity), AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        fragment.imageFetcher.loadImage(portrait.getPath(), view);
        // The loading drawable that loadImage sets at once.
        Drawable loading = view.getDrawable();
        // 300 ms would give an unpaused task time to finish, so the drawable must still be the
        // same object.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loading, view.getDrawable());

        // Going idle resumes the paused load.
        listener.onScrollStateChanged(grid(activity), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Fixtures.waitFor(() -> view.getDrawable() instanceof TransitionDrawable);
        // The fade starts from transparent.
        Drawable from = ((TransitionDrawable) view.getDrawable()).getDrawable(0);
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) from).getColor());
    }

    @Test
    public void tapTogglesSelectionTitleAndMenu() {
        ImageActivity activity = start(new Intent());
        GridView grid = grid(activity);
        // One tap selects the first image, and a second tap on the same cell clears it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The title counts the selected images.
        assertEquals("1 selected", activity.getTitle().toString());
        assertTrue(((ToggleButton) grid.getChildAt(0).findViewById(R.id.image_toggle_button)).isChecked());
        // The menu is rebuilt after each change, so its visibility reflects the selection at that
        // moment.
        Menu menu = Fixtures.menuOf(activity);
        assertTrue(visible(menu, R.id.action_resize) && visible(menu, R.id.share)
                && visible(menu, R.id.action_deselect_all));
        // With a selection the camera item hides; with none the selection items hide and the
        // camera item returns.
        assertFalse(visible(menu, R.id.action_take_photo));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // With nothing selected the title goes back to the app's name.
        assertEquals("Photo Resizer", activity.getTitle().toString());
        menu = Fixtures.menuOf(activity);
        assertFalse(visible(menu, R.id.action_resize) || visible(menu, R.id.share)
                || visible(menu, R.id.action_deselect_all));
        assertTrue(visible(menu, R.id.action_take_photo));
    }

    @Test
    public void selectAllAndDeselectAll() {
        ImageActivity activity = start(new Intent());
        // The shadow runs the item's action on the activity as a menu tap would.
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // Runs the posted work before the second cell's toggle is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 selected", activity.getTitle().toString());
        assertTrue(((ToggleButton) grid(activity).getChildAt(1).findViewById(R.id.image_toggle_button)).isChecked());

        shadowOf(activity).clickMenuItem(R.id.action_deselect_all);
        // Deselect all brings back the plain title, just as zero selected does.
        assertEquals("Photo Resizer", activity.getTitle().toString());
    }

    @Test
    public void shareItemCarriesTheSelectedFiles() throws Exception {
        ImageActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        // The menu is built once so that the share item gets its intent.
        Fixtures.menuOf(activity);

        // The provider's intent is kept in ABS's (package-private) chooser model.
        Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        // setAccessible lets reflection call methods of the package-private class.
        get.setAccessible(true);
        // The model is looked up under the share history file name that the provider uses by
        // default.
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(model);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals("image/*", shared.getType());
        // Compared as sets, so the order in which the selection yields its paths doesn't matter.
        assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(landscape), Uri.fromFile(portrait))),
                new HashSet<Uri>(shared.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    @Test
    public void resizeItemOpensSizeListWithTheSelection() {
        ImageActivity activity = start(new Intent());
        GridView grid = grid(activity);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        shadowOf(activity).clickMenuItem(R.id.action_resize);
        // getNextStartedActivity takes the intent off the queue, so each call sees the next one or
        // null.
        Intent sizeList = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSizeActivity.class.getName(), sizeList.getComponent().getClassName());
        // Only the tapped image's path is carried, under the key that ResizeActivity reads.
        assertEquals(Arrays.asList(grid.getAdapter().getItem(0)),
                sizeList.getStringArrayListExtra("resize.IMAGES_TO_RESIZE"));
    }

    @Test
    public void photoFromTheCameraOpensTheSizeList() {
        ImageActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A cancelled capture must start nothing.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second take makes a new photoFile, and this time the answer is RESULT_OK with no data.
        shadowOf(activity).clickMenuItem(R.id.action_take_photo);
        camera = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent sizeList = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSizeActivity.class.getName(), sizeList.getComponent().getClassName());
        // The platform has the file URI scanned into the media provider.
        Cursor output = activity.getContentResolver().query(
                camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT), null, null, null, null);
        // The first row's _data column is the file path that is compared with the extra.
        output.moveToFirst();
        assertEquals(Arrays.asList(output.getString(output.getColumnIndex("_data"))),
                sizeList.getStringArrayListExtra("resize.IMAGES_TO_RESIZE"));
        output.close();
    }

    @Test
    public void menuSharesTheAppRatesItAndOpensSettings() {
        ImageActivity activity = start(new Intent());
        shadowOf(activity).clickMenuItem(R.id.share_picresizer);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the text share as its EXTRA_INTENT.
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        // The share text ends with the package name as the id parameter, from share_app_text
        // formatted with getPackageName().
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=me.pham.picresizer"));

        shadowOf(activity).clickMenuItem(R.id.rate_playstore);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store link is built from the package name alone, with no other parameters.
        assertEquals("market://details?id=me.pham.picresizer", rate.getDataString());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings opens through an explicit component intent.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
