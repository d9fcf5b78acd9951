/*
 * Pauses the fragment's image fetcher while the grid is flinging and unpauses it on any other
 * scroll state, so thumbnail loading waits until the grid slows down; onScroll does nothing.
 */
package me.pham.photoresizer;

import android.widget.AbsListView;

class GridScrollListener implements AbsListView.OnScrollListener {
    final ImageGridFragment fragment;

    GridScrollListener(ImageGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // Pause fetcher to ensure smoother scrolling when flinging
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
            fragment.imageFetcher.setPauseWork(true);
        } else {
            fragment.imageFetcher.setPauseWork(false);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }
}
