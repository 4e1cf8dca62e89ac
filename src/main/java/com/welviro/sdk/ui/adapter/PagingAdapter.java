/*
 * Extends the filtered list adapter with one extra trailing row that shows a progress spinner
 * while more pages exist. updatePaging decides from the PagingInfo and the item list whether that
 * row is present, and the count, type, item, id and view methods all treat the position just past
 * the last visible item as that row. A scroll listener installed by attachTo calls triggerLoadMore
 * when scrolling stops with the last row on screen; the loading flag then blocks further calls
 * until the next setItems or setPagedItems resets it.
 */
package com.welviro.sdk.ui.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.CollectionUtils;

import java.util.List;

public class PagingAdapter<T> extends ItemListAdapter<T> {

    public static interface LoadMoreListener {
        public void onLoadMore();
    }

    private static class LoadMoreScrollListener implements AbsListView.OnScrollListener {

        /**
         * Both fields are refreshed on every onScroll and read when the scroll state changes.
         */
        private int lastVisible;
        private int totalCount;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Example: with 20 rows including the progress row, firstVisibleItem 15 and
            // visibleItemCount 5 give lastVisible 19, which equals totalCount - 1, so stopping
            // there asks for more. Without a progress row, stopping at the last item still calls
            // triggerLoadMore, which then does nothing because loadMoreIndex is -1.
            if (scrollState == SCROLL_STATE_IDLE &&
                    this.totalCount > 0 && this.lastVisible == this.totalCount - 1) {
                ListAdapter adapter = view.getAdapter();
                // Needs the ListView's adapter to be this class; any other adapter is ignored.
                if (adapter != null && adapter instanceof PagingAdapter) {
                    ((PagingAdapter)adapter).triggerLoadMore();
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            this.lastVisible = firstVisibleItem + visibleItemCount - 1;
            this.totalCount = totalItemCount;
        }

    }

    private PagingInfo pagingInfo;
    private LoadMoreListener loadMoreListener;
    /**
     * -1 means no progress row. Otherwise it equals the item count, and the row sits right after
     * the last visible item.
     */
    private int loadMoreIndex;
    /**
     * Set when onLoadMore is called and cleared only by updatePaging, so a load is requested at
     * most once per page.
     */
    private boolean loading;

    public PagingAdapter(Context context, int layoutResource, LoadMoreListener loadMoreListener,
                         ItemListAdapter.ViewBinder<T> viewBinder) {
        this(context, layoutResource, null, null, loadMoreListener, viewBinder);
    }

    public PagingAdapter(Context context, int layoutId, List<T> items, PagingInfo pagingInfo,
                         LoadMoreListener loadMoreListener, ItemListAdapter.ViewBinder<T> viewBinder) {
        super(context, layoutId, items, viewBinder);
        this.loadMoreListener = loadMoreListener;
        this.loading = false;
        // Called after super so a list and PagingInfo given here decide the progress row from the
        // start.
        updatePaging(items, pagingInfo);
    }

    public void attachTo (ListView listView) {
        if (listView != null) {
            listView.setAdapter(this);
            // Replaces any scroll listener already set on the ListView.
            listView.setOnScrollListener(new LoadMoreScrollListener());
        }
    }

    private void updatePaging (List<T> items, PagingInfo pagingInfo) {
        this.pagingInfo = pagingInfo;
        this.loading = false;
        this.loadMoreIndex = -1;
        // The row is added only when PagingInfo says more results exist and at least one item is
        // loaded; an empty or null list never gets it.
        if (this.pagingInfo != null &&
                CollectionUtils.hasItems(items) &&
                this.pagingInfo.areMoreResults()) {
            this.loadMoreIndex = items.size();
        }
    }

    @Override
    public void setItems(List<T> items) {
        // Plain setItems drops the paging info, so no progress row is shown and getTotalItemCount
        // falls back to the list size.
        updatePaging(items, null);
        // updatePaging must run first because super.setItems fires notifyDataSetChanged, and the
        // views then read getCount with the new paging state.
        super.setItems(items);
    }

    public void setPagedItems(List<T> items, PagingInfo pagingInfo) {
        updatePaging(items, pagingInfo);
        super.setItems(items);
    }

    private void triggerLoadMore() {
        if (this.loadMoreIndex >= 0 && !loading && this.loadMoreListener != null) {
            this.loading = true;
            this.loadMoreListener.onLoadMore();
        }
    }

    private boolean isLoadMorePosition(int position) {
        // Compares with the visible count rather than loadMoreIndex, so the row stays last even
        // when a filter hides some items.
        return this.loadMoreIndex >= 0 && position == super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 stays apart from the item rows only while the base types are 0, as in
        // ItemListAdapter.
        return isLoadMorePosition(position) ? 1 : super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        // One extra type keeps ListView from recycling progress rows as item rows or the reverse.
        return super.getViewTypeCount() + 1;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return this.loadMoreIndex >= 0 ? count + 1 : count;
    }

    @Override
    public Object getItem(int position) {
        return isLoadMorePosition(position) ? null : super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return isLoadMorePosition(position) ? -1 : super.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (isLoadMorePosition(position)) {
            view = createLoadingView(position, convertView, parent);
        } else {
            view = super.getView(position, convertView, parent);
        }
        return view;
    }

    private View createLoadingView(int position, View convertView, ViewGroup parent) {
        // ListView recycles views by type, so a non-null convertView here is a wrapper built
        // earlier by this method and is returned unchanged.
        if (convertView == null) {
            FrameLayout wrapper = new FrameLayout(this.context);
            wrapper.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ProgressBar progress = new ProgressBar(this.context);
            progress.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
            wrapper.addView(progress);
            convertView = wrapper;
        }
        return convertView;
    }

    /**
     * @return the total expected number of items: the total from the paging information if
     *  available, otherwise the size of the items collection.
     */
    public int getTotalItemCount() {
        // Falls back to the full items list, not the filtered one.
        return this.pagingInfo != null ? this.pagingInfo.getTotalItems() :
                this.items == null ? 0 : this.items.size();
    }

}
