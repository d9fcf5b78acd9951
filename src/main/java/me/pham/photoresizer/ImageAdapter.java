/*
 * Backs the image grid with a copy of an album's file paths. Each item view shows the path, a
 * toggle that reflects whether the path is in the fragment's selectedImages set, and a thumbnail
 * requested from the fragment's imageFetcher. Selection state lives in the fragment rather than
 * here: selectAll and deselectAll rewrite that set, then refresh the grid, the menu and the title.
 * The fragment calls setNumColumns and setItemHeight once it knows the screen width, and the item
 * height is also passed to the fetcher as its image size.
 */
package me.pham.photoresizer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.pham.picresizer.R;

class ImageAdapter extends BaseAdapter {

    final ImageGridFragment fragment;
    private final Context context;
    /**
     * This is a copy of the constructor argument, so later changes to the caller's list do not
     * reach the grid; it stays empty when null is passed.
     */
    private ArrayList<String> paths;
    /**
     * This stays null until setItemHeight runs, and it is applied only to newly inflated items.
     */
    private AbsListView.LayoutParams itemLayoutParams;

    LayoutInflater inflater;

    private int itemHeight = 0;
    private int numColumns = 0;

    public ImageAdapter(ImageGridFragment fragment, Context context, List paths) {
        super();
        this.fragment = fragment;
        this.context = context;
        inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.paths = new ArrayList<String>();

        if (paths != null) {
            this.paths = new ArrayList<String>(paths);
        }
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object getItem(int position) {
        return paths.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View v, ViewGroup container) {

        String path = paths.get(position);

        // Build a new item view or reuse the recycled one.
        final RelativeLayout itemView;
        final ViewHolder holder;

        // Only freshly inflated views get the layout params and a new ViewHolder; recycled views
        // bring theirs back through the tag.
        if (v == null) {
            itemView = (RelativeLayout)inflater.inflate(R.layout.item_grid_image, container, false);

            // Apply the item height computed from the column width
            itemView.setLayoutParams(itemLayoutParams);

            holder = new ViewHolder();

            holder.pathView = (TextView) itemView.findViewById(R.id.image_path);
            holder.toggleButton = (ToggleButton) itemView.findViewById(R.id.image_toggle_button);
            holder.thumbnailView = (ImageView) itemView.findViewById(R.id.image_grid);

            itemView.setTag(holder);
        } else {
            itemView = (RelativeLayout) v;
            holder = (ViewHolder) v.getTag();
        }

        // Every bound field is reset here because a recycled view still shows the path and toggle
        // state of its previous position.
        holder.pathView.setText(path);
        // set toggleButton status
        if (fragment.selectedImages.contains(path)) {
            holder.toggleButton.setChecked(true);
        } else {
            holder.toggleButton.setChecked(false);
        }

        holder.thumbnailView.setTag(position);
        fragment.imageFetcher.loadImage(path, holder.thumbnailView);
        return itemView;
    }

    /**
     * Replaces the selection with every path in this adapter and rebinds the visible items so
     * their toggles turn on. It then refreshes the menu and title and reports the selected count
     * through ImageActivity's trackEvent.
     */
    public void selectAll() {
        if (fragment.selectedImages == null) {
            fragment.selectedImages = new HashSet();
        }
        fragment.selectedImages.clear();
        for (String path : paths) {
            fragment.selectedImages.add(path);
        }
        fragment.adapter.notifyDataSetChanged();
        fragment.invalidateMenuAndTitle();

        ImageActivity activity = (ImageActivity) fragment.getActivity();
        activity.trackEvent("Menu Action", "Select_All_Image", fragment.selectedImages.size());
    }

    /**
     * Empties the selection and refreshes the grid, menu and title; unlike selectAll, it sends no
     * tracking event.
     */
    public void deselectAll() {
        if (fragment.selectedImages == null) {
            fragment.selectedImages = new HashSet();
        }
        fragment.selectedImages.clear();
        fragment.adapter.notifyDataSetChanged();
        fragment.invalidateMenuAndTitle();
    }

    /**
     * Sets the item height. Useful for when we know the column width so the height can be set
     * to match.
     */
    public void setItemHeight(int height) {
        // Returning early on an unchanged height avoids rebuilding the params and redrawing the
        // grid. For example, a column width of 100 creates MATCH_PARENT x 100 params and sets the
        // fetcher's image size to 100.
        if (height == itemHeight) {
            return;
        }
        itemHeight = height;
        itemLayoutParams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight);
        fragment.imageFetcher.setImageSize(itemHeight);
        notifyDataSetChanged();
    }

    /**
     * The value is only stored here; ImageGridFragment reads it back, and 0 tells the fragment the
     * column layout is not computed yet.
     */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    public int getNumColumns() {
        return numColumns;
    }
}
