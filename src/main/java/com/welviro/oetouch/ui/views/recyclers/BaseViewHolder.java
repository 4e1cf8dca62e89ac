/*
 * Connects a RecyclerView row to its BaseAdapter. attach, called on every bind, records the
 * adapter, sets up listeners on the first bind only and shows the selection state.
 * configureViewActions sends row clicks and long presses to the adapter's selection logic and
 * checked-indicator taps to toggleSelection; subclasses extend it with watchInput, watchButton and
 * watchQtyInput. Every watched control goes through report, which asks getViewEventId for an event
 * id and sends the control's text to the adapter's view event listener.
 */
package com.welviro.oetouch.ui.views.recyclers;

import android.support.annotation.IdRes;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.sdk.util.StringUtils;

/**
 * A row of a BaseAdapter. The controls a subclass watches in configureViewActions report an item
 * view event, with the id getViewEventId gives their view id, when an input loses focus or is
 * done, or when a button is tapped. The view with id checked_indicator shows the selection.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set on every attach; listeners are installed only by the first attach, so the click paths
     * never see it null.
     */
    private BaseAdapter<?> adapter;
    private boolean itemIsClickable = true;
    /**
     * Makes each holder install its listeners once, however often it is rebound.
     */
    private boolean actionsConfigured;

    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * A row that isn't clickable leaves taps to its controls; its checked indicator still selects.
     */
    public void setItemIsClickable(boolean clickable) {
        // Read only when configureViewActions runs on the first attach, so it has to be set before
        // the holder is first bound.
        itemIsClickable = clickable;
    }

    public View getCheckedIndicator() {
        return itemView.findViewById(R.id.checked_indicator);
    }

    /**
     * Called on each bind, before the adapter binds the item.
     */
    void attach(BaseAdapter<?> owner, boolean selecting, boolean selected) {
        adapter = owner;
        if (!actionsConfigured) {
            actionsConfigured = true;
            configureViewActions();
        }
        View indicator = getCheckedIndicator();
        if (indicator != null) {
            // The indicator shows only while selecting, and its checked state and the row's
            // activated state both follow the selection.
            indicator.setVisibility(selecting ? View.VISIBLE : View.GONE);
            if (indicator instanceof Checkable) {
                ((Checkable) indicator).setChecked(selected);
            }
        }
        itemView.setActivated(selected);
    }

    protected void configureViewActions() {
        if (itemIsClickable) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adapter.onHolderClicked(BaseViewHolder.this);
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return adapter.onHolderLongClicked(BaseViewHolder.this);
                }
            });
        }
        View indicator = getCheckedIndicator();
        if (indicator != null) {
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the indicator toggles even when the menu isn't showing yet, and
                    // toggleSelection then shows the menu, starting a selection.
                    adapter.toggleSelection(getAdapterPosition());
                }
            });
        }
    }

    /**
     * The event id a watched control reports; -1 reports nothing.
     */
    protected int getViewEventId(@IdRes int viewId) {
        // Subclasses map their control ids to event numbers of zero or more.
        return -1;
    }

    protected void watchInput(final EditText input) {
        if (input == null) {
            return;
        }
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus counts as finishing an edit, so moving to another field reports the
                // value.
                if (!hasFocus) {
                    report(input);
                }
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                        || actionId == EditorInfo.IME_NULL) {
                    report(input);
                }
                // Returning false lets the editor also handle the action, such as moving focus,
                // which may report the same value a second time when focus is lost.
                return false;
            }
        });
    }

    protected void watchButton(final Button button) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(button);
            }
        });
    }

    /**
     * The up and down buttons step the quantity by one, not below one, and report it as an edit
     * of the input.
     */
    protected void watchQtyInput(final EditText input, ImageButton up, ImageButton down) {
        watchInput(input);
        View.OnClickListener step = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is parsed with StringUtils.toInt; e.g. 1 stepped down gives
                // max(1, 0) = 1, and 5 stepped up gives 6.
                int quantity = StringUtils.toInt(input.getText().toString());
                quantity = Math.max(1, quantity + (v.getId() == R.id.qty_up_btn ? 1 : -1));
                input.setText(String.valueOf(quantity));
                // Reported as the input's own event, under the input's view id.
                report(input);
            }
        };
        if (up != null) {
            up.setOnClickListener(step);
        }
        if (down != null) {
            down.setOnClickListener(step);
        }
    }

    private void report(TextView source) {
        int eventId = getViewEventId(source.getId());
        // Dropped when the holder hasn't been attached, when the id has no event, or when the row
        // has no adapter position, e.g. focus lost while the row is being removed.
        if (adapter != null && eventId >= 0 && getAdapterPosition() != RecyclerView.NO_POSITION) {
            adapter.dispatchViewEvent(eventId, this, source.getText().toString());
        }
    }
}
