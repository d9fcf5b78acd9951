/*
 * Checks the ImageUtils helpers for resizing. calculateScale fits a source into a box either way
 * round and never goes above 1, and sampleSizeFor turns that scale into a power-of-two subsample.
 * readExifInfo maps the EXIF orientation to a rotation and a mirror flag, and applyExifTransform
 * applies scale, mirror and rotation to a bitmap in one step.
 */
package me.pham.photoresizer.image;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import me.pham.photoresizer.model.ExifInfo;
import me.pham.photoresizer.model.ImageDimensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static float scale(int srcWidth, int srcHeight, int boxWidth, int boxHeight) {
        return ImageUtils.calculateScale(new ImageDimensions(srcWidth, srcHeight),
                new ImageDimensions(boxWidth, boxHeight));
    }

    @Test
    public void scaleFitsTheBoxEitherWayRoundAndNeverEnlarges() {
        // 1024/4000 and 768/3000 are both 0.256.
        assertEquals(0.256f, scale(4000, 3000, 1024, 768), 1e-6);
        // A portrait source gets the same scale, so its long side is matched to the box's long
        // side.
        assertEquals(0.256f, scale(3000, 4000, 1024, 768), 1e-6);
        // In a square box the longer side limits the scale: 50/4000 = 0.0125.
        assertEquals(0.0125f, scale(4000, 3000, 50, 50), 1e-6);
        // 300x200 would scale by 3.41 to fill the box, but the scale is capped at 1.
        assertEquals(1f, scale(300, 200, 1024, 768), 0);
    }

    @Test
    public void sampleSizeIsThePowerOfTwoAtOrBelowTheInverseScale() {
        // 1/0.256 is about 3.9, and the largest power of two at or below that is 2; 1/0.1 = 10
        // gives 8.
        assertEquals(2, ImageUtils.sampleSizeFor(0.256f));
        assertEquals(8, ImageUtils.sampleSizeFor(0.1f));
        assertEquals(1, ImageUtils.sampleSizeFor(1f));
        // A zero scale still gives 1 rather than a result from dividing by zero.
        assertEquals(1, ImageUtils.sampleSizeFor(0f));
    }

    @Test
    public void exifOrientationsGiveRotationAndMirror() throws Exception {
        File file = folder.newFile("a.jpg");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        // A real JPEG file is needed so that ExifInterface can write its orientation tag into it.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Indexed by orientation minus 1: for example, 6 gives a 90 turn with no mirror, and 5
        // gives a 270 turn with a mirror.
        String[] expected = { "0 false", "0 true", "180 false", "180 true", "270 true", "90 false",
                "90 true", "270 false" };
        ExifInterface exif = new ExifInterface(file.getPath());
        for (int orientation = 1; orientation <= 8; orientation++) {
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            // Each pass writes the tag back to the file, so readExifInfo reads the value just set.
            exif.saveAttributes();
            ExifInfo info = ImageUtils.readExifInfo(file.getPath(), "image/jpeg");
            assertEquals(expected[orientation - 1], info.getRotation() + " " + info.isFlipped());
        }
        // Orientation counts for JPEG only; an unreadable file leaves the image as it is.
        assertEquals(0, ImageUtils.readExifInfo(file.getPath(), "image/png").getRotation());
        // A zero-length file cannot be read, so it gives no rotation and no mirror.
        ExifInfo none = ImageUtils.readExifInfo(folder.newFile("empty.jpg").getPath(), "image/jpeg");
        assertEquals("0 false", none.getRotation() + " " + none.isFlipped());
    }

    @Test
    public void exifTransformScalesMirrorsAndRotates() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // With scale 1, no rotation and no mirror, the same bitmap object comes back and no copy
        // is made.
        assertSame(bitmap, ImageUtils.applyExifTransform(bitmap, 1f, new ExifInfo(0, false, null)));

        // 400x300 is halved to 200x150, and a 90 turn swaps the sides to 150x200.
        Bitmap turned = ImageUtils.applyExifTransform(bitmap, 0.5f, new ExifInfo(90, false, null));
        assertEquals("150x200", turned.getWidth() + "x" + turned.getHeight());

        Bitmap leftRed = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        leftRed.setPixel(0, 0, Color.RED);
        leftRed.setPixel(1, 0, Color.BLUE);
        // Mirroring swaps left and right, so the blue pixel moves to x=0.
        assertEquals(Color.BLUE, ImageUtils.applyExifTransform(leftRed, 1f, new ExifInfo(0, true, null))
                .getPixel(0, 0));
    }
}
