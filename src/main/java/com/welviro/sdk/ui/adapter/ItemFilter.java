package com.welviro.sdk.ui.adapter;

/**
 * Base class for item filters. A filter can be used by an ItemListAdapter to filter out items
 * from the list without cutting them from the items collection.
 * @param <T> the type of the items on the list.
 */
public abstract class ItemFilter<T> {

    public static interface ChangeListener {
        void onChanged();
    }

    /**
     * Only one listener is held; setting another replaces it, and null detaches it.
     */
    private ChangeListener listener;

    /**
     * Sets a ChangeListener to be notified whenever this filter changes.
     * @param listener the ChangeListener to be notified.
     */
    public void setChangeListener(ChangeListener listener) {
        this.listener = listener;
    }

    /**
     * @return true if the given item matches this filter, false if not.
     */
    public abstract boolean matches(T item);

    /**
     * Notifies that a change happened, so the listeners can be notified.
     */
    protected void notifyChanged() {
        // With no listener set, a change is dropped rather than queued.
        if (listener != null) {
            listener.onChanged();
        }
    }

}
