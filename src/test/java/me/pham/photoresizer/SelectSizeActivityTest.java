/*
 * Drives SelectSizeActivity, which gathers image paths from its own path-list extra or from an
 * ACTION_SEND or ACTION_SEND_MULTIPLE stream. It shows the number of paths in its title and turns
 * a tap on a size into a ResizeActivity intent. Sizes come from R.array.sizes as "width_height"
 * strings. The "0_0" entry opens a dialog for a custom size, and the value entered there is
 * remembered for the next time. The start and tapSize helpers idle the main looper, so posted work
 * such as toasts, finishing, dialogs and started intents has taken place before anything is
 * asserted.
 */
package me.pham.photoresizer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.pham.photoresizer.stubs.MediaProvider;
import me.pham.picresizer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectSizeActivityTest {

    private static SelectSizeActivity start(Intent intent) {
        SelectSizeActivity activity =
                Robolectric.buildActivity(SelectSizeActivity.class, intent).setup().get();
        // Runs work that setup posted to the main looper, such as the toast and finish for a share
        // that cannot be used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent withPaths(String... paths) {
        return new Intent().putStringArrayListExtra("resize.IMAGES_TO_RESIZE",
                new ArrayList<String>(Arrays.asList(paths)));
    }

    /**
     * Taps the size list's entry for the given width_height and returns what it started.
     */
    private static Intent tapSize(SelectSizeActivity activity, String size) {
        ListView list = (ListView) activity.findViewById(R.id.size_list_view);
        // Finds the list row by its value rather than by a fixed index, so reordering the array
        // does not break the tests; a size that is not in the array gives -1.
        int position = Arrays.asList(activity.getResources().getStringArray(R.array.sizes)).indexOf(size);
        // performItemClick needs a row view, which the adapter builds here; the row's position is
        // also passed as its id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns and removes the next intent the activity started, or null if it started none, as
        // the cancel case checks.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sharedContentAndFileUrisResolveToPaths() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Adds a media row for /photos/a.jpg and returns its content URI, which the activity must
        // look up to get the path.
        Uri content = Fixtures.addToMedia(new File("/photos/a.jpg"), "1");
        Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(
                        Arrays.asList(content, Uri.parse("file:///photos/b.jpg"))));
        SelectSizeActivity activity = start(multiple);
        assertEquals("2 images", activity.getTitle().toString());
        // The content URI is resolved through the provider and the file URI through its own path,
        // and both keep the order they were shared in.
        assertEquals(Arrays.asList("/photos/a.jpg", "/photos/b.jpg"), tapSize(activity, "1024_768")
                .getStringArrayListExtra("resize.IMAGES_TO_RESIZE"));

        Intent single = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, content);
        // The count is not made singular: one image reads "1 images".
        assertEquals("1 images", start(single).getTitle().toString());
    }

    @Test
    public void shareWithoutUsableImageToastsAndLeaves() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        // The provider's table is empty, so querying id 7 finds no row and no path.
        Intent noRow = new Intent(Intent.ACTION_SEND).setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/7"));
        // A plain-text share that has no stream and an image URI that has no row must fail in the
        // same way: a toast, then finish.
        for (Intent share : Arrays.asList(new Intent(Intent.ACTION_SEND).setType("text/plain"), noRow)) {
            SelectSizeActivity activity = start(share);
            assertEquals("No image to resize", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void presetSizeStartsTheResize() {
        Intent resize = tapSize(start(withPaths("/photos/a.jpg")), "800_600");
        assertEquals(ResizeActivity.class.getName(), resize.getComponent().getClassName());
        assertEquals(800, resize.getIntExtra("resize.TARGET_WIDTH", 0));
        assertEquals(600, resize.getIntExtra("resize.TARGET_HEIGHT", 0));
        assertEquals(Arrays.asList("/photos/a.jpg"), resize.getStringArrayListExtra("resize.IMAGES_TO_RESIZE"));
    }

    @Test
    public void customSizeIsClampedSavedAndOfferedNextTime() {
        SelectSizeActivity activity = start(withPaths("/photos/a.jpg"));
        // The "0_0" entry opens the custom-size dialog instead of starting a resize.
        tapSize(activity, "0_0");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText width = (EditText) dialog.findViewById(R.id.custom_width);
        EditText height = (EditText) dialog.findViewById(R.id.custom_height);
        // With nothing saved yet, the fields start at 800 by 600.
        assertEquals("800 600", width.getText() + " " + height.getText());
        width.setText("30");
        height.setText("600");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent resize = shadowOf(activity).getNextStartedActivity();
        // Entering 30 by 600 must start a resize of 50 by 50, so the values sent are the
        // activity's adjusted ones, not the raw input.
        assertEquals(50, resize.getIntExtra("resize.TARGET_WIDTH", 0));
        assertEquals(50, resize.getIntExtra("resize.TARGET_HEIGHT", 0));

        tapSize(activity, "0_0");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The adjusted width from the last confirm is offered again when the dialog reopens.
        assertEquals("50", ((EditText) dialog.findViewById(R.id.custom_width)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Cancelling only closes the dialog and starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void menuGoesUpSharesTheAppRatesAndOpensSettings() {
        SelectSizeActivity activity = start(withPaths("/photos/a.jpg"));
        // Paired by index with items below: Up goes to ImageActivity, share is wrapped in a
        // chooser, rating opens a VIEW intent, and settings names SettingsActivity.
        String[] expected = { ImageActivity.class.getName(), Intent.ACTION_CHOOSER, Intent.ACTION_VIEW,
                SettingsActivity.class.getName() };
        int[] items = { android.R.id.home, R.id.share_picresizer, R.id.rate_playstore, R.id.action_settings };
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            // Explicit intents are compared by target class, implicit ones by action.
            assertEquals(expected[i], started.getComponent() != null
                    ? started.getComponent().getClassName() : started.getAction());
        }
    }
}
