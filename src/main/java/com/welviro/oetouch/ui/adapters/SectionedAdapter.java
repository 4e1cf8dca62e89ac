/*
 * Flattens sections into one list, where each section is a header row followed by its item rows.
 * Subclasses give the section count, item counts, headers and views. This class maps each flat
 * position to a PositionInfo holding a section and an item index, with -1 for the header, and
 * routes getView, getItem, getItemId, getItemViewType and isEnabled by it. The section offsets are
 * cached and only computed again after notifyDataSetChanged marks them dirty.
 */
package com.welviro.oetouch.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionedAdapter extends BaseAdapter {
    /**
     * Starts dirty so the first count or position lookup builds the offsets.
     */
    private boolean dirty = true;
    /**
     * The flat start of each section plus one final entry equal to the total; item counts 2 and 3
     * give [0, 3, 7].
     */
    private List<Integer> sectionOffsets = new ArrayList();
    private int sectionCount;
    private int totalCount;

    public static final class PositionInfo {
        public final int itemIndex;
        public final int section;

        public PositionInfo(int sectionIdx, int itemIdx) {
            this.section = sectionIdx;
            this.itemIndex = itemIdx;
        }
    }

    public abstract View getItemView(PositionInfo positionInfo, View view, ViewGroup viewGroup);

    public abstract Object getItemObject(PositionInfo positionInfo);

    public abstract long getItemIdAt(PositionInfo positionInfo);

    public abstract View getSectionHeaderView(int section, View view, ViewGroup viewGroup);

    public abstract Object getSectionHeader(int section);

    public abstract int getSectionItemCount(int section);

    public abstract int getSectionCount();

    public int getHeaderViewTypeCount() {
        return 1;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public void notifyDataSetChanged() {
        // Marked dirty before the list is told, since the list reads getCount again as it
        // responds.
        this.dirty = true;
        super.notifyDataSetChanged();
    }

    public int getSectionHeaderViewType(int sectionIndex) {
        return 0;
    }

    public int getItemViewTypeAt(PositionInfo position) {
        return 0;
    }

    public final int getViewTypeCount() {
        // Subclass header types must lie below getHeaderViewTypeCount and item types below
        // getItemViewTypeCount, or types from the two kinds overlap.
        return getItemViewTypeCount() + getHeaderViewTypeCount();
    }

    public final int getCount() {
        rebuildIfDirty();
        return this.totalCount;
    }

    public final Object getItem(int position) {
        PositionInfo pos = getPositionInfo(position);
        if (pos.itemIndex == -1) {
            return getSectionHeader(pos.section);
        }
        return getItemObject(pos);
    }

    public final long getItemId(int position) {
        return getItemIdAt(getPositionInfo(position));
    }

    public final int getItemViewType(int position) {
        PositionInfo pos = getPositionInfo(position);
        if (pos.itemIndex == -1) {
            return getSectionHeaderViewType(pos.section);
        }
        // Shifted by getHeaderViewTypeCount, so with the default counts headers use type 0 and
        // items use type 1.
        return getHeaderViewTypeCount() + getItemViewTypeAt(pos);
    }

    // Section header rows are not tappable.
    public boolean isEnabled(int position) {
        return getPositionInfo(position).itemIndex != -1;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        PositionInfo pos = getPositionInfo(position);
        if (pos.itemIndex == -1) {
            return getSectionHeaderView(pos.section, convertView, parent);
        }
        return getItemView(pos, convertView, parent);
    }

    // Maps a flat list position to a section and an item index; the item index is -1 for the section header row.
    public final PositionInfo getPositionInfo(int position) {
        rebuildIfDirty();
        int section = 0;
        int sectionStart = 0;
        // Walks forward while the position lies at or past the next section's start; with offsets
        // [0, 3, 7], position 4 stops in section 1 with sectionStart 3.
        while (section < this.sectionCount && position >= this.sectionOffsets.get(section + 1).intValue()) {
            sectionStart = this.sectionOffsets.get(section + 1).intValue();
            section++;
        }
        // Reached when the position is at or past the total, or when there are no sections.
        if (section >= this.sectionCount) {
            throw new IllegalArgumentException("Invalid position: " + Integer.toString(position));
        }
        int itemPos;
        if (position == sectionStart) {
            itemPos = -1;
        } else {
            // The header takes the first row, so position 4 with sectionStart 3 gives item index
            // 0.
            itemPos = (position - sectionStart) - 1;
        }
        return new PositionInfo(section, itemPos);
    }

    private void rebuildIfDirty() {
        if (this.dirty) {
            this.dirty = false;
            this.sectionOffsets.clear();
            this.sectionCount = getSectionCount();
            int total = 0;
            for (int i = 0; i < this.sectionCount; i++) {
                this.sectionOffsets.add(Integer.valueOf(total));
                // Plus one for the section's header row.
                total += getSectionItemCount(i) + 1;
            }
            // The closing entry lets the lookup read sectionOffsets(section + 1) for the last
            // section as well.
            this.sectionOffsets.add(Integer.valueOf(total));
            this.totalCount = total;
        }
    }
}
