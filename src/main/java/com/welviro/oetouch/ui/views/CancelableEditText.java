package com.welviro.oetouch.ui.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * An EditText view that allows the user to capture when the
 * back button is pressed (useful if you are dismissing the keyboard
 * when the user presses the back button). The user of this class
 * can hook up an OnEditingCanceledListener to receive notifications.
 */
public class CancelableEditText extends AppCompatEditText {

    /**
     * A single listener. Setting a new one replaces the previous one.
     */
    private OnEditingCanceledListener onEditingCanceledListener;

 	public CancelableEditText(Context context) {
 		this(context, null);
	}

	public CancelableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     * Notifies the listener when the back key is released.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, @NonNull KeyEvent event) {
        // react only once per back press, when the key is released
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_UP) &&
                (onEditingCanceledListener != null)) {

            onEditingCanceledListener.onEditingCanceled();
        }

        // The event always goes on to super, so the default back handling still runs. The listener
        // is notified but cannot consume the key.
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Register an OnEditingCanceledListener to receive notifications
     * when the user has pressed the back button. Set to null to
     * disable notifications.
     */
    public void setOnEditingCanceledListener(OnEditingCanceledListener listener) {
        onEditingCanceledListener = listener;
    }

    /**
     * A listener for editing canceled events.
     */
    public interface OnEditingCanceledListener {

        /**
         * Called when the user has pressed the back button while this
         * view is focused.
         */
        void onEditingCanceled();
    }
}
