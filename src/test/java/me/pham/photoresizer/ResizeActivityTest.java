/*
 * Runs ResizeActivity end to end under Robolectric with native graphics, so real JPEGs are decoded
 * and encoded. The resize helper passes the target width, height and source paths as extras, then
 * waits on the status text. Each result is written to ResizeActivity.getResizedFolder() under the
 * name "<width>x<height>_<source name>". That folder carries state between calls within a test: a
 * second resize to the same size overwrites the first file, and the delete test counts every file
 * left there. The quality test also depends on the value SettingsActivity stores being read by a
 * later ResizeActivity run.
 */
package me.pham.photoresizer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.preference.ListPreference;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.pham.photoresizer.stubs.MediaProvider;
import me.pham.picresizer.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResizeActivityTest {
    /**
     * Holds only the source files; results go to ResizeActivity.getResizedFolder(), which is
     * outside this folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs ResizeActivity to the end and returns what its screen says.
     */
    private static String resize(int width, int height, File... sources) throws Exception {
        ArrayList<String> paths = new ArrayList<String>();
        for (File source : sources) {
            paths.add(source.getPath());
        }
        Intent intent = new Intent().putExtra("resize.TARGET_WIDTH", width)
                .putExtra("resize.TARGET_HEIGHT", height)
                .putStringArrayListExtra("resize.IMAGES_TO_RESIZE", paths);
        // setup() takes the activity through create, start and resume, but the resize keeps
        // running after that, so the status is read only after the wait below.
        TextView status = (TextView) Robolectric.buildActivity(ResizeActivity.class, intent).setup()
                .get().findViewById(R.id.resize_status);
        // The final status, for example "3 images saved in …, 1 skipped", contains "saved", so
        // this returns only once the whole batch is done.
        Fixtures.waitFor(() -> status.getText().toString().contains("saved"));
        return status.getText().toString();
    }

    private static File output(String name) {
        return new File(ResizeActivity.getResizedFolder(), name);
    }

    private static String size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixels are allocated; for a file BitmapFactory cannot
        // decode, outWidth and outHeight stay at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    @Test
    public void imagesFitTheBoxEitherWayRoundUnenlargedAndUndecodableOnesAreSkipped() throws Exception {
        File text = folder.newFile("notes.txt");
        // 2000x1500 into 1024x768 scales by 0.512 to 1024x768, and 1500x2000 is fitted with the
        // box turned to give 768x1024. 300x200 already fits and is not enlarged. notes.txt cannot
        // be decoded, so it is the "1 skipped".
        String status = resize(1024, 768, Fixtures.jpeg(folder.newFile("land.jpg"), 2000, 1500, 1),
                Fixtures.jpeg(folder.newFile("port.jpg"), 1500, 2000, 1),
                Fixtures.jpeg(folder.newFile("small.jpg"), 300, 200, 1), text);

        assertEquals("1024x768", size(output("1024x768_land.jpg")));
        assertEquals("768x1024", size(output("1024x768_port.jpg")));
        assertEquals("300x200", size(output("1024x768_small.jpg")));
        // The skipped text file leaves no output behind, so only three files are written.
        assertEquals(3, ResizeActivity.getResizedFolder().list().length);
        assertEquals("3 images saved in " + ResizeActivity.getResizedFolder() + ", 1 skipped", status);
    }

    @Test
    public void exifOrientationIsAppliedAndTagsAreCopied() throws Exception {
        // Stored 400 x 300 with its red half on top; orientation 6 turns it a quarter clockwise.
        resize(200, 150, Fixtures.jpeg(folder.newFile("turned.jpg"), 400, 300, 6));
        File result = output("200x150_turned.jpg");
        Bitmap bitmap = BitmapFactory.decodeFile(result.getPath());
        // Shown upright the source is 300x400, and the 200x150 box turned round to 150x200 gives a
        // scale of exactly 0.5.
        assertEquals("150x200", bitmap.getWidth() + "x" + bitmap.getHeight());
        // A quarter clockwise turn moves the stored top half to the right side, so x=140 must be
        // red and x=10 blue.
        assertTrue(Color.red(bitmap.getPixel(140, 100)) > 200 && Color.blue(bitmap.getPixel(10, 100)) > 200);

        ExifInterface exif = new ExifInterface(result.getPath());
        // The Make value in the source must be carried into the result.
        assertEquals("Acme", exif.getAttribute(ExifInterface.TAG_MAKE));
        // Not turned a second time by a viewer.
        assertTrue(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1) <= ExifInterface.ORIENTATION_NORMAL);
    }

    @Test
    public void qualitySetInSettingsChangesTheFile() throws Exception {
        File source = Fixtures.jpeg(folder.newFile("a.jpg"), 800, 600, 1);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference quality = (ListPreference) settings.findPreference("quality");
        assertEquals("90", quality.getValue());

        // The stored value reaches the next ResizeActivity run, and that run overwrites
        // 400x300_a.jpg, so the two lengths compare the same output at quality 100 and at quality
        // 50.
        quality.setValue("100");
        resize(400, 300, source);
        long best = output("400x300_a.jpg").length();
        quality.setValue("50");
        resize(400, 300, source);
        assertTrue(output("400x300_a.jpg").length() < best);
    }

    @Test
    public void deleteFromEitherMenuRemovesTheResizedImages() throws Exception {
        File source = Fixtures.jpeg(folder.newFile("a.jpg"), 800, 600, 1);
        resize(400, 300, source);
        // Leaves two outputs, 400x300_a.jpg and 200x150_a.jpg, for the delete below to count.
        resize(200, 150, source);
        // Sits next to the source but not in the resized folder, so the delete must leave it
        // alone.
        File kept = folder.newFile("kept.jpg");

        Intent paths = new Intent().putStringArrayListExtra("resize.IMAGES_TO_RESIZE",
                new ArrayList<String>(Arrays.asList(source.getPath())));
        SelectSizeActivity sizeList = Robolectric.buildActivity(SelectSizeActivity.class, paths).setup().get();
        shadowOf(sizeList).clickMenuItem(R.id.action_delete_simple);
        // Both outputs count, and neither the source nor kept.jpg is touched.
        assertEquals("2 resized images deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ResizeActivity.getResizedFolder().list().length);
        assertTrue(source.exists() && kept.exists());

        resize(400, 300, source);
        // ImageActivity reads the media provider while it is set up, so the provider has to be
        // registered before the activity is built.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ImageActivity grid = Robolectric.buildActivity(ImageActivity.class).setup().get();
        shadowOf(grid).clickMenuItem(R.id.action_delete);
        // Only the single 400x300 output made after the first delete is left to remove.
        assertEquals("1 resized images deleted", ShadowToast.getTextOfLatestToast());
    }
}
