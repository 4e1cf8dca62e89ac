/*
 * Adds a clear button to a text input. The end drawable is set while there is text and removed
 * when the text is empty, and an up touch over that drawable's area empties the text. Every text
 * change keeps the icon in step, and the listener, if set, hears about the clear after the text is
 * gone.
 */
package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.welviro.oetouch.R;

/**
 * An EditText with a clear button at its end while it holds text. Tapping the button empties the
 * text and tells the OnTextClearedListener.
 */
public class ClearableEditText extends AppCompatEditText {

    public interface OnTextClearedListener {
        void onTextCleared(ClearableEditText view);
    }

    private Drawable clearIcon;
    private OnTextClearedListener onTextClearedListener;

    public ClearableEditText(Context context) {
        this(context, null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        clearIcon = ContextCompat.getDrawable(context, R.drawable.abc_ic_clear_material);
        updateClearIcon();
    }

    public void setOnTextClearedListener(OnTextClearedListener listener) {
        onTextClearedListener = listener;
    }

    private void updateClearIcon() {
        // Setting the end drawable to null removes it, so an empty field shows no button.
        Drawable end = length() > 0 ? clearIcon : null;
        setCompoundDrawablesWithIntrinsicBounds(null, null, end, null);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // Also runs from the super constructor, before the icon is loaded.
        if (clearIcon != null) {
            updateClearIcon();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && length() > 0
                && event.getX() >= getWidth() - getPaddingRight() - clearIcon.getIntrinsicWidth()) {
            setText(null);
            if (onTextClearedListener != null) {
                onTextClearedListener.onTextCleared(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
