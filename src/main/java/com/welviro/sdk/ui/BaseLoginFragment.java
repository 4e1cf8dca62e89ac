package com.welviro.sdk.ui;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.sdk.NovoSessionOptions;
import com.welviro.sdk.taskui.TaskFragment;

/**
 * Common logic to all login related fragments.
 *
 */
public class BaseLoginFragment extends TaskFragment {
    /**
     * Set only when the host is a LoginActivity. Subclasses must null-check it before delegating.
     */
    protected LoginActivity loginActivity;

    /**
     * Sets the background and text colors, while associating the click listener.
     *
     * @param layout The base container containing the button.
     * @param buttonId ID of the button to setup.
     * @param bgColorId Background color resource, or 0 to leave unchanged.
     * @param textColorId Text color resource, or 0 to leave unchanged.
     * @param clickListener Click listener to set, or null for none.
     */
    protected void setupButton(View layout, @IdRes int buttonId, @ColorRes int bgColorId,
                      @ColorRes int textColorId, View.OnClickListener clickListener) {
        Button button = layout.findViewById(buttonId);
        if (button != null) {
            setBackgroundColorById(button, bgColorId);
            if (textColorId != 0) {
                button.setTextColor(ContextCompat.getColor(getActivity(), textColorId));
            }
            if (clickListener != null) {
                button.setOnClickListener(clickListener);
            }
        }
    }

    @NonNull
    protected NovoSessionOptions getSessionOptions() {
        // Never returns null: it falls back to default options when there is no host activity or
        // no options were passed.
        NovoSessionOptions opts = loginActivity != null ? loginActivity.getSessionOptions() :
                null;
        return opts == null ? new NovoSessionOptions() : opts;
    }

    @Nullable
    protected String getRememberMe() {
        return loginActivity != null ? loginActivity.getRememberMe() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Other hosts leave loginActivity null, and the fragments then skip every activity call.
        if (context instanceof LoginActivity) {
            loginActivity = (LoginActivity) context;
        }
    }

    protected void setTextColorById(View page, @IdRes int textViewId, @ColorRes int textColorId) {
        TextView descView = page.findViewById(textViewId);
        // A missing view or a colour id of 0 leaves the text colour unchanged.
        if (descView != null && textColorId != 0) {
            descView.setTextColor(ContextCompat.getColor(getActivity(), textColorId));
        }
    }

    protected void setBackgroundColorById(View view, @ColorRes int colorId) {
        // A colour id of 0 means "leave unchanged", matching the setupButton contract.
        if (view != null && colorId != 0) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), colorId));
        }
    }
}
