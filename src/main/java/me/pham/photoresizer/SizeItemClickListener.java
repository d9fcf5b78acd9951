/*
 * Maps a tapped size row to its width_height entry in the activity's sizes. It starts resizing
 * with that size, or opens the custom size dialog when the width is zero.
 */
package me.pham.photoresizer;

import android.view.View;
import android.widget.AdapterView;

final class SizeItemClickListener implements AdapterView.OnItemClickListener {

    final SelectSizeActivity activity;

    SizeItemClickListener(SelectSizeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // Example: 1024_768 gives width 1024 and height 768, while 0_0 gives width 0 and selects
        // the custom dialog.
        String[] sizeValues = activity.sizes[position].split("_");
        final int targetWidth = Integer.valueOf(sizeValues[0]);

        // size entries have the form width_height
        final int targetHeight = Integer.valueOf(sizeValues[1]);
        if (targetWidth != 0) {
            activity.startResize(targetWidth, targetHeight);
        } else {
            // Custom size
            activity.showCustomSizeDialog();
        }
    }
}
