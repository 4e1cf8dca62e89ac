/*
 * Wraps a PopupWindow around a padded, white-text TextView on the app's primary colour. The
 * constructor builds the popup once, and showRelativeTo measures the text, places it against the
 * anchor's location in the window and shows it. Every kind of dismissal reaches onDismiss and from
 * there the optional listener: a tap on the text, a touch outside, or dismiss().
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.UIUtils;

/**
 * A short message shown in a bubble beside a view. A tap outside or on the bubble dismisses it.
 */
public class TextBubble implements PopupWindow.OnDismissListener {

    public enum RelativePosition {
        ToRightOf,
        Above
    }

    public interface OnTextBubbleDismissedListener {
        void onTextBubbleDismissed(TextBubble bubble);
    }

    private final PopupWindow popup;
    private final TextView textView;
    private OnTextBubbleDismissedListener dismissListener;

    public TextBubble(Context context, String text) {
        int padding = UIUtils.dpToPixels(12, context);
        textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextColor(UIUtils.getColor(context, android.R.color.white));
        textView.setMaxWidth(UIUtils.dpToPixels(240, context));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(new ColorDrawable(UIUtils.getColor(context, R.color.app_primary)));
        // With a background set, a touch outside the popup dismisses it.
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
    }

    public void setOnDismissListner(OnTextBubbleDismissedListener listener) {
        dismissListener = listener;
    }

    public void showRelativeTo(View anchor, RelativePosition position) {
        // Measuring with no limits gives the text's natural size, capped by its max width; the
        // placement below needs that size before the popup is shown.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        int x;
        int y;
        if (position == RelativePosition.ToRightOf) {
            x = location[0] + anchor.getWidth();
            // Centred vertically on the anchor's right edge; e.g. anchor at y 100 and height 40
            // with a bubble 60 tall gives y 90.
            y = location[1] + (anchor.getHeight() - textView.getMeasuredHeight()) / 2;
        } else {
            x = location[0] + (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
            // Centred horizontally above the anchor, with the bubble's bottom on the anchor's top.
            y = location[1] - textView.getMeasuredHeight();
        }
        // Negative coordinates are clamped to zero, so a bubble near the top or left edge stays on
        // screen.
        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(x, 0), Math.max(y, 0));
    }

    public void dismiss() {
        popup.dismiss();
    }

    @Override
    public void onDismiss() {
        if (dismissListener != null) {
            dismissListener.onTextBubbleDismissed(this);
        }
    }
}
