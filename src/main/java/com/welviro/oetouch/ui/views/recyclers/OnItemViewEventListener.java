/*
 * One callback, typed by the holder class, so listeners get their own holder type without casting.
 */
package com.welviro.oetouch.ui.views.recyclers;

/**
 * Receives the events that the watched controls of a BaseAdapter's rows report.
 */
public interface OnItemViewEventListener<H extends BaseViewHolder> {
    void onItemViewEvent(ItemViewEvent<H> event);
}
