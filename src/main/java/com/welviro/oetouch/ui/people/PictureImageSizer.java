/*
 * Sizes its single child to half as tall as it is wide and takes that size itself, within the
 * parent's limits. Both measure and layout throw IllegalStateException unless there is exactly one
 * child.
 */
package com.welviro.oetouch.ui.people;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PictureImageSizer extends ViewGroup {
    public PictureImageSizer(Context context) {
        super(context);
    }

    public PictureImageSizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureImageSizer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }

        View imageView = getChildAt(0);
        // The child fills the whole group, in coordinates relative to the group.
        imageView.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        if (count != 1) {
            throw new IllegalStateException("PictureImageSizer requires a single ImageView child");
        }

        // Measure the child to get its ideal size.
        View imageView = getChildAt(0);
        measureChild(imageView, widthMeasureSpec, heightMeasureSpec);

        // Measure the child again (forcing a specific size) to make its
        // height 50% of it's width.
        int width = imageView.getMeasuredWidth();
        // For example, a child measured 300 px wide gets a height of 150 px.
        int height = Math.round(width * 0.5f);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        measureChild(imageView, widthSpec, heightSpec);

        // Tell the world what we've decided!
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
}
