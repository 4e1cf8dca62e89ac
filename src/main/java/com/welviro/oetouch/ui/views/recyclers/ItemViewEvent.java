/*
 * Carries one control event from a row's holder to an OnItemViewEventListener; the text is
 * captured when the event is raised, while the position and item id are read from the holder on
 * each call.
 */
package com.welviro.oetouch.ui.views.recyclers;

/**
 * One edit or tap on a control inside a row: the holder's event id for the control, the row and
 * the control's text when the event was raised.
 */
public class ItemViewEvent<H extends BaseViewHolder> {
    private final int eventId;
    private final H holder;
    private final String sourceViewValue;

    /**
     * Package-private, so only code in this package raises these events.
     */
    ItemViewEvent(int eventId, H holder, String sourceViewValue) {
        this.eventId = eventId;
        this.holder = holder;
        this.sourceViewValue = sourceViewValue;
    }

    public int getEventId() {
        return eventId;
    }

    public int getAdapterPosition() {
        return holder.getAdapterPosition();
    }

    public String getSourceViewValue() {
        return sourceViewValue;
    }

    public long getItemId() {
        return holder.getItemId();
    }

    public H getItemHolder() {
        return holder;
    }
}
