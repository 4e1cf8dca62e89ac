/*
 * Shows one of four states over its children, content, loading, empty or error, by choosing which
 * child views are visible from the loading, empty and error flags. Children are sorted by their
 * layout_contentStatus attribute in onFinishInflate, and default loading, empty and error views
 * are built for any status with no declared child. The empty flag can follow an Adapter or
 * RecyclerView.Adapter through an observer that rechecks the item count on each change, while
 * loading switches after a 200 ms delay so short loads never flash the spinner. Every state setter
 * ends in updateViews, which applies a fixed priority: loading, then a pending show, then error,
 * then empty, then content.
 */
package com.welviro.sdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.welviro.sdk.DrawableIds;
import com.welviro.sdk.SdkStyleables;
import com.welviro.sdk.StringIds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Container of views which may be in different states: loading, empty, error or content. Handles
 * the selection of the views to be shown depending on the current state determined internally or
 * by reading Adapters.
 */
public class ContentHost extends FrameLayout {

    /**
     * Observes a ListView-style Adapter and rechecks the empty state on every data change or
     * invalidation.
     */
    private class AdapterSource extends DataSetObserver implements ContentSource {

        private final Adapter adapter;

        public AdapterSource(Adapter adapter) {
            this.adapter = adapter;
            // Registers in the constructor, so each source must be disposed before being replaced
            // or the old adapter keeps calling refreshEmptyState.
            this.adapter.registerDataSetObserver(this);
        }

        public void dispose() {
            this.adapter.unregisterDataSetObserver(this);
        }

        @Override
        public int getCount() {
            return this.adapter.getCount();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            refreshEmptyState();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            refreshEmptyState();
        }

    }

    /**
     * Same role for RecyclerView adapters; every change and range callback rechecks the item
     * count, since an insert or removal can move it to or from zero.
     */
    private class RecyclerSource extends RecyclerView.AdapterDataObserver implements ContentSource {

        private final RecyclerView.Adapter<?> adapter;

        public RecyclerSource(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
            this.adapter.registerAdapterDataObserver(this);
        }

        public void dispose() {
            this.adapter.unregisterAdapterDataObserver(this);
        }

        @Override
        public int getCount() {
            return this.adapter.getItemCount();
        }

        @Override
        public void onChanged() {
            super.onChanged();
            refreshEmptyState();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            super.onItemRangeChanged(positionStart, itemCount);
            refreshEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            refreshEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            refreshEmptyState();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            super.onItemRangeMoved(fromPosition, toPosition, itemCount);
            refreshEmptyState();
        }

    }

    private interface ContentSource {
        void dispose();
        int getCount();
    }

    public static interface Loadable {
        void setLoading(boolean loading);
    }

    /**
     * LayoutParams to be used by views declared as children of the ContentHost. Contains
     * the layout_contentStatus of the view (content, loading, empty or error) besides the
     * usual FrameLayout parameters.
     */
    public static class ContentHostLayoutParams extends FrameLayout.LayoutParams {

        /**
         * One of the CONTENT_STATUS values; -1, content, when the attribute is absent.
         */
        public int contentStatus;

        public ContentHostLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            this.contentStatus = CONTENT_STATUS_CONTENT;
            // Reads layout_contentStatus on top of the FrameLayout attributes the super
            // constructor already read.
            TypedArray a = c.obtainStyledAttributes(attrs, SdkStyleables.ContentHostLP);
            this.contentStatus = a.getInt(SdkStyleables.ContentHostLP_layout_contentStatus, CONTENT_STATUS_CONTENT);
            a.recycle();
        }

        public ContentHostLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            // Converted params keep their size and margins but always mark a content view.
            this.contentStatus = CONTENT_STATUS_CONTENT;
        }

        public ContentHostLayoutParams(int width, int height) {
            super(width, height);
            this.contentStatus = CONTENT_STATUS_CONTENT;
        }

    }

    private static class LoadingIndicator extends FrameLayout implements Loadable {

        private ProgressBar progressBar;
        private ImageView shadowImage;

        public LoadingIndicator(Context context) {
            super(context);
            initViews();
        }

        private void initViews() {
            addShadowView();
            addProgressBar();
        }

        @Override
        public void setLoading(boolean loading) {
            // The shadow is hidden when loading is true, which updateViews passes in as the empty
            // flag: over an empty host only the spinner shows, over content the shadow shows
            // behind it.
            if (this.shadowImage != null) {
                this.shadowImage.setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        }

        private void addShadowView() {
            // The shadow is added before the progress bar, so the bar is drawn on top of it.
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            this.shadowImage = new ImageView(getContext());
            this.shadowImage.setImageResource(DrawableIds.loading_indicator_shadow);
            this.shadowImage.setLayoutParams(lp);
            addView(this.shadowImage);
        }

        private void addProgressBar() {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            this.progressBar = new ProgressBar(getContext());
            this.progressBar.setLayoutParams(lp);
            addView(this.progressBar);
        }

    }

    /**
     * Task used to determine when a show/hide loading operation should really happen.
     */
    private class DelayedToggle implements Runnable {

        private final boolean show;
        /**
         * The flag covers a task that has already left the message queue, which removeCallbacks
         * can no longer stop.
         */
        private final AtomicBoolean cancelled;

        private DelayedToggle(boolean show) {
            this.show = show;
            this.cancelled = new AtomicBoolean(false);
        }

        @Override
        public void run() {
            if (!this.cancelled.get()) {
                // Only here does loading really change; setIsLoading only schedules this.
                loading = this.show;
                updateViews();
            }
        }

        public void cancel() {
            this.cancelled.set(true);
            removeCallbacks(this);
        }

    }

    /**
     * Values of the layout_contentStatus attribute; content is -1 so it can serve as the default.
     */
    private static final int CONTENT_STATUS_CONTENT = -1;
    private static final int CONTENT_STATUS_LOADING = 0;
    private static final int CONTENT_STATUS_EMPTY = 1;
    private static final int CONTENT_STATUS_ERROR = 2;

    /**
     * updateViews decides every view's visibility from these three flags and showDelayedTask
     * alone.
     */
    private boolean loading = false;
    private boolean empty = false;
    private boolean error = false;

    /**
     * Every child declared with the content status; more than one is allowed, unlike the other
     * three views.
     */
    private List<View> contentViews = new ArrayList<View>();
    private View loadingView;
    private View emptyView;
    private View errorView;
    private ContentSource contentSource;

    private int errorImage;
    private String errorCaption;

    private int emptyImage;
    private String emptyCaption;

    /**
     * Used to determine when to hide the loading view for the case it has just been shown.
     * See {@link #setIsLoading(boolean)}.
     */
    private DelayedToggle hideDelayedTask;

    /**
     * Used to determine when to show the loading view for the case it hasn't been shown yet.
     * See {@link #setIsLoading(boolean)}.
     */
    private DelayedToggle showDelayedTask;

    public ContentHost(Context context) {
        this(context, null, 0);
    }

    public ContentHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, SdkStyleables.ContentHost);
        // Error state
        this.errorImage = a.getResourceId(SdkStyleables.ContentHost_errorImage,
                DrawableIds.ic_content_error);
        // Captions may stay null here; the default views then use built-in strings.
        this.errorCaption = a.getString(SdkStyleables.ContentHost_errorCaption);
        // No results
        this.emptyImage = a.getResourceId(SdkStyleables.ContentHost_emptyImage,
                DrawableIds.ic_content_error);
        this.emptyCaption = a.getString(SdkStyleables.ContentHost_emptyCaption);
        a.recycle();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams() {
        // These four overrides make sure every child ends up with ContentHostLayoutParams, which
        // onFinishInflate casts to without checking.
        return new ContentHostLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ContentHostLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(@NonNull ViewGroup.LayoutParams params) {
        return new ContentHostLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes ViewGroup convert them through
        // generateLayoutParams(LayoutParams) when a child is added.
        return p instanceof ContentHostLayoutParams;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only a Bundle written by onSaveInstanceState is read; any other state leaves the flags
        // as they are and gives FrameLayout an empty state.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle)state;
            this.loading = bundle.getBoolean("is-loading");
            this.empty = bundle.getBoolean("is-empty");
            this.error = bundle.getBoolean("has-error");
            super.onRestoreInstanceState(bundle.getParcelable("super-state"));
        } else {
            super.onRestoreInstanceState(BaseSavedState.EMPTY_STATE);
        }
        // Reapplies visibility from the restored flags, with loading shown at once rather than
        // after a delay.
        updateViews();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Ignore pending delayed loading toggle operations if any.
        if (this.showDelayedTask != null) {
            // A pending show is saved as already loading and a pending hide as already finished,
            // so the restored state is where the delayed task would have led. At most one of the
            // two is set, since each setIsLoading call clears the opposite task.
            this.loading = true;
            this.showDelayedTask = null;
        }
        if (this.hideDelayedTask != null) {
            this.loading = false;
            this.hideDelayedTask = null;
        }
        bundle.putBoolean("is-loading", this.loading);
        bundle.putBoolean("is-empty", this.empty);
        bundle.putBoolean("has-error", this.error);
        // The FrameLayout state is nested under its own key so onRestoreInstanceState can hand it
        // back.
        bundle.putParcelable("super-state", super.onSaveInstanceState());
        return bundle;
    }

    /**
     * This public interface method allows clients to set the value used to determine if the
     * loading indicator (composed by an indeterminate ProgressBar) should be displayed over
     * this ContentHost.
     *
     * @param isLoading true to show loading indicator and false to hide it.
     */
    public void setIsLoading(boolean isLoading) {
        // The change takes effect after a short delay; a pending opposite change is cancelled.
        if (isLoading) {
            // Example: stopLoading then startLoading within 200 ms cancels the hide, so the
            // spinner stays up without blinking.
            if (this.hideDelayedTask != null) {
                this.hideDelayedTask.cancel();
                this.hideDelayedTask = null;
            }
            // Example: startLoading then stopLoading within 200 ms cancels this task before it
            // runs, so the loading view never appears. No new task is posted while already loading
            // or while one is pending.
            if (!this.loading && this.showDelayedTask == null) {
                this.showDelayedTask = new DelayedToggle(true);
                postDelayed(this.showDelayedTask, 200);
            }
        } else {
            if (this.showDelayedTask != null) {
                this.showDelayedTask.cancel();
                this.showDelayedTask = null;
            }
            // A hide is scheduled only when loading is really on, and only once.
            if (this.loading && this.hideDelayedTask == null) {
                this.hideDelayedTask = new DelayedToggle(false);
                postDelayed(this.hideDelayedTask, 200);
            }
        }
        // Applied at once even though loading has not changed yet: a pending show already hides
        // the empty and error views in updateViews.
        updateViews();
    }

    public void setContentSource (Adapter adapter) {
        setContentSource(new AdapterSource(adapter));
    }

    public void setContentSource(RecyclerView.Adapter<?> adapter) {
        setContentSource(new RecyclerSource(adapter));
    }

    private void setContentSource(ContentSource source) {
        if (this.contentSource != null) {
            this.contentSource.dispose();
        }
        // The new source is checked now and after every later change of its adapter.
        this.contentSource = source;
        refreshEmptyState();
    }

    private void refreshEmptyState() {
        // With no source the host is never empty from this check; setIsEmpty can still set the
        // flag directly.
        setIsEmpty(this.contentSource != null && this.contentSource.getCount() == 0);
    }

    public void startLoading() {
        // Clears any error first so the error view does not stay up once loading ends.
        setHasError(false);
        setIsLoading(true);
    }

    public void stopLoading() {
        setHasError(false);
        setIsLoading(false);
    }

    public void setHasError(boolean hasError) {
        this.error = hasError;
        updateViews();
    }

    public void setContentLoadingFailed(@StringRes int captionId) {
        // The caption only changes when the error view is a ContentStatusView, as the default one
        // is; a custom error child is left as declared.
        if (this.errorView instanceof ContentStatusView) {
            ((ContentStatusView)this.errorView).setCaption(captionId);
        }
        // The error flag is set before loading is turned off, yet the error view only shows after
        // the delayed hide has run, since loading wins in updateViews.
        setHasError(true);
        setIsLoading(false);
    }

    public void setContentLoadingFailed(String caption) {
        if (this.errorView instanceof ContentStatusView) {
            ((ContentStatusView)this.errorView).setCaption(caption);
        }
        setHasError(true);
        setIsLoading(false);
    }

    public void showError () {
        // With no stored caption the error view keeps whatever caption it shows now, for example
        // one from setContentLoadingFailed.
        if (this.errorCaption != null && this.errorView instanceof ContentStatusView) {
            ((ContentStatusView)this.errorView).setCaption(this.errorCaption);
        }
        setHasError(true);
        setIsLoading(false);
    }

    public void setErrorCaption(@StringRes int captionId) {
        // Stored so a default error view built later in onFinishInflate and later showError calls
        // use it too.
        this.errorCaption = getResources().getString(captionId);
        if (this.errorView instanceof ContentStatusView) {
            ((ContentStatusView)this.errorView).setCaption(this.errorCaption);
        }
    }

    /**
     * Called by the content source on every change, and open to callers for hosts without a
     * source.
     */
    public void setIsEmpty (boolean isEmpty) {
        this.empty = isEmpty;
        updateViews();
    }

    public void setEmptyCaption(@StringRes int captionId) {
        this.emptyCaption = getResources().getString(captionId);
        if (this.emptyView instanceof ContentStatusView) {
            ((ContentStatusView)this.emptyView).setCaption(this.emptyCaption);
        }
    }

    public void setEmptyImage(@DrawableRes int imageId) {
        // Stored so a default empty view built later uses it as well.
        this.emptyImage = imageId;
        if (this.emptyView instanceof ContentStatusView) {
            ((ContentStatusView)this.emptyView).setImageResource(this.emptyImage);
        }
    }

    @Override
    protected void onFinishInflate() {
        int count = getChildCount();
        for (int i = 0; i < count; i ++) {
            View child = getChildAt(i);
            // Only content views are initially visible.
            int defaultVisibility = GONE;
            // The cast relies on the generateLayoutParams overrides giving every child this type.
            ContentHostLayoutParams lp = (ContentHostLayoutParams)child.getLayoutParams();
            // If several children share the empty, error or loading status, the last one wins and
            // the others stay hidden. Children with a status outside these four values also stay
            // hidden and are never shown.
            switch (lp.contentStatus) {
                case CONTENT_STATUS_CONTENT:
                    // Any child with no status is a content view
                    this.contentViews.add(child);
                    defaultVisibility = VISIBLE;
                    break;
                case CONTENT_STATUS_EMPTY:
                    this.emptyView = child;
                    break;
                case CONTENT_STATUS_ERROR:
                    this.errorView = child;
                    break;
                case CONTENT_STATUS_LOADING:
                    this.loadingView = child;
                    break;
            }
            child.setVisibility(defaultVisibility);
        }
        // Check for loading view
        if (this.loadingView == null) {
            // Built views are added after the loop so its count stays valid; as later children of
            // a FrameLayout they are drawn above the content views.
            this.loadingView = createLoadingView();
            this.loadingView.setVisibility(GONE);
            addView(this.loadingView);
        }
        // Check for empty view
        if (this.emptyView == null) {
            this.emptyView = createEmptyView();
            this.emptyView.setVisibility(GONE);
            addView(this.emptyView);
        }
        // Check for error view
        if (this.errorView == null) {
            this.errorView = createErrorView();
            this.errorView.setVisibility(GONE);
            addView(this.errorView);
        }
        // Applies flags that may already have been set by calls made before inflation finished.
        updateViews();
        super.onFinishInflate();
    }

    private View createErrorView() {
        String errorCaption = this.errorCaption;
        if (errorCaption == null) {
            // Falls back to a built-in message when no caption came from XML or setErrorCaption.
            errorCaption = getResources().getString(StringIds.msg_unknown_error);
        }
        ContentStatusView errorContainer = new ContentStatusView(
                getContext(), this.errorImage, errorCaption);
        errorContainer.setLayoutParams(
                new ContentHostLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return errorContainer;
    }

    private View createEmptyView() {
        String emptyCaption = this.emptyCaption;
        if (emptyCaption == null) {
            emptyCaption = getResources().getString(StringIds.msg_no_content);
        }
        ContentStatusView emptyContainer = new ContentStatusView(
                getContext(), this.emptyImage, emptyCaption);
        emptyContainer.setLayoutParams(
                new ContentHostLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return emptyContainer;
    }

    private View createLoadingView() {
        // The default loading view is a LoadingIndicator, so updateViews can switch its shadow.
        View view = new LoadingIndicator(getContext());
        view.setLayoutParams(
                new ContentHostLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return view;
    }

    private void setViewVisible (View view, boolean visible) {
        // The null check lets updateViews run before onFinishInflate has found or built the views.
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    private void setContentViewsVisible (boolean visible) {
        for (View cv: this.contentViews) {
            setViewVisible(cv, visible);
        }
    }

    private void updateViews () {
        if (this.loading) {
            // The shadow is chosen only as the loading view is about to appear; a change to the
            // empty flag while it is up does not change it.
            if (this.loadingView instanceof Loadable && this.loadingView.getVisibility() != VISIBLE) {
                ((Loadable)this.loadingView).setLoading(this.empty);
            }
            setViewVisible(this.loadingView, true);
            setViewVisible(this.emptyView, false);
            setViewVisible(this.errorView, false);
            // Content stays visible under the loading view, so a refresh shows the spinner over
            // the old items.
            setContentViewsVisible(true);
        } else if (this.showDelayedTask != null) {
            // A show is pending: the spinner is not up yet, but the empty and error views are
            // already hidden and the content is shown meanwhile.
            setViewVisible(this.loadingView, false);
            setViewVisible(this.emptyView, false);
            setViewVisible(this.errorView, false);
            setContentViewsVisible(true);
        } else {
            // Error outranks empty: an empty adapter after a failed load shows the error view.
            if (this.error) {
                setViewVisible(this.loadingView, false);
                setViewVisible(this.emptyView, false);
                setViewVisible(this.errorView, true);
                setContentViewsVisible(false);
            } else if (this.empty) {
                setViewVisible(this.loadingView, false);
                setViewVisible(this.emptyView, true);
                setViewVisible(this.errorView, false);
                setContentViewsVisible(false);
            } else {
                setViewVisible(this.loadingView, false);
                setViewVisible(this.emptyView, false);
                setViewVisible(this.errorView, false);
                setContentViewsVisible(true);
            }
        }
    }

}
