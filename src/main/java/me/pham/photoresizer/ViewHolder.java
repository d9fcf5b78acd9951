/*
 * Caches one grid item's views so recycled items skip repeated findViewById lookups.
 */
package me.pham.photoresizer;

import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

class ViewHolder {
    TextView pathView;
    ToggleButton toggleButton;
    ImageView thumbnailView;
}
