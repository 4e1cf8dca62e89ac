package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welviro.oetouch.R;
import com.welviro.oetouch.scanner.ScannerManager;
import com.welviro.oetouch.util.images.ImageLoader;
import com.welviro.sdk.taskui.TaskFragment;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIUtils;

/**
 * Base of the app's fragments: inflates the page with its outlets and content host, and gives
 * toasts, a progress dialog, the options menu, an image loader and the scanner.
 */
public class AppFragment extends TaskFragment {
    private ContentHost contentHost;
    private ImageLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    protected View inflatePage(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutRes) {
        return inflatePage(inflater, container, layoutRes, View.NO_ID);
    }

    /**
     * Inflates the layout, connects this fragment's UIOutlet fields and keeps the view with the
     * given id as the content host.
     */
    protected View inflatePage(LayoutInflater inflater, ViewGroup container, @LayoutRes int layoutRes,
                               @IdRes int contentHostId) {
        View view = inflater.inflate(layoutRes, container, false);
        UIUtils.connectUIOutlets(view, this);
        contentHost = (ContentHost) view.findViewById(contentHostId);
        return view;
    }

    public ContentHost getContentHost() {
        return contentHost;
    }

    public LayoutSettings getLayoutSettings() {
        return new LayoutSettings();
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getActivity());
        }
        return imageLoader;
    }

    protected void showToast(@StringRes int resource) {
        showToast(resource, true);
    }

    protected void showProgress() {
        showProgress(R.string.loading);
    }

    protected void showProgress(@StringRes int messageRes) {
        showMessageDialog(messageRes);
    }

    protected void hideProgress() {
        hideProgressDialog();
    }

    protected void refreshOptionsMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    protected ScannerManager getScannerManager() {
        return ((OETActivity) getActivity()).getScannerManager();
    }

    /**
     * Layout changes a page asks of its content host's views.
     */
    public class LayoutSettings {

        /**
         * Pads the bottom of the content, so a floating button leaves the last row in view.
         */
        public void setBottomPadding(int pixels) {
            for (int i = 0; i < contentHost.getChildCount(); i++) {
                View child = contentHost.getChildAt(i);
                if (child instanceof ViewGroup) {
                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                            child.getPaddingRight(), pixels);
                    ((ViewGroup) child).setClipToPadding(false);
                }
            }
        }
    }
}
