/*
 * Backs a sectioned list with one Cursor. Subclasses split the cursor rows into Sections through
 * buildSections and bind each item view once the cursor has been moved to its row. A
 * section-relative item is found at cursor row cursorStart + itemIndex, so the Sections must
 * describe runs of the cursor's row order. swapCursor rebuilds the sections and notifies, and that
 * also tells the base class to recompute its flat offsets.
 */
package com.welviro.oetouch.ui.adapters;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;

public abstract class SectionCursorAdapter extends SectionedAdapter {
    private Cursor cursor;
    private int idColumn;
    private List<Section> sections;

    /**
     * Example: Sections (A, 0, 3) and (B, 3, 2) map item 1 of section B to cursor row 4.
     */
    public static final class Section {
        public final int cursorStart;
        public final Object header;
        public final int itemCount;

        public Section(Object header, int start, int itemCount) {
            this.header = header;
            this.cursorStart = start;
            this.itemCount = itemCount;
        }
    }

    protected abstract View bindItemView(PositionInfo positionInfo, Cursor cursor, View view, ViewGroup viewGroup);

    protected abstract List<Section> buildSections(Cursor cursor);

    public SectionCursorAdapter() {
        this(null);
    }

    public SectionCursorAdapter(Cursor cursor) {
        this.cursor = cursor;
        // buildSections runs during this constructor, before any subclass constructor body, so an
        // override cannot rely on fields that the subclass sets there.
        rebuildSections();
    }

    private void rebuildSections() {
        if (this.cursor != null) {
            this.sections = buildSections(this.cursor);
            // The cursor must have an _ID column; getColumnIndexOrThrow throws when it does not.
            this.idColumn = this.cursor.getColumnIndexOrThrow(BaseColumns._ID);
        } else {
            this.sections = Collections.emptyList();
            this.idColumn = -1;
        }
        // A null result from buildSections is treated as no sections.
        if (this.sections == null) {
            this.sections = Collections.emptyList();
        }
    }

    public Cursor getCursorAt(PositionInfo info) {
        if (this.cursor == null) {
            return null;
        }
        moveCursorTo(info);
        // The shared cursor is returned, moved to the row; any later move by this adapter changes
        // what it points at.
        return this.cursor;
    }

    public Cursor swapCursor(Cursor cursor) {
        if (this.cursor == cursor) {
            // Passing the cursor already held does nothing and returns null, with no rebuild and
            // no notify.
            return null;
        }
        Cursor oldCursor = this.cursor;
        this.cursor = cursor;
        rebuildSections();
        notifyDataSetChanged();
        // The previous cursor is handed back and is not closed here.
        return oldCursor;
    }

    protected final void moveCursorTo(PositionInfo info) {
        if (this.cursor != null) {
            int position = getCursorPosition(info);
            // moveToPosition fails for a row outside the cursor, which here means the Sections do
            // not fit the cursor.
            if (!this.cursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to section: " + info.section + ", row: " + info.itemIndex);
            }
        }
    }

    protected int getCursorPosition(PositionInfo info) {
        if (this.sections != null) {
            return this.sections.get(info.section).cursorStart + info.itemIndex;
        }
        throw new IllegalStateException("Section list is null");
    }

    protected Section getSectionInfo(PositionInfo info) {
        if (this.sections != null) {
            return this.sections.get(info.section);
        }
        throw new IllegalStateException("Section list is null");
    }

    public final int getSectionCount() {
        return this.sections != null ? this.sections.size() : 0;
    }

    public final int getSectionItemCount(int sectionIdx) {
        return this.sections == null ? 0 : this.sections.get(sectionIdx).itemCount;
    }

    public Object getSectionHeader(int sectionIdx) {
        return this.sections == null ? null : this.sections.get(sectionIdx).header;
    }

    public final View getItemView(PositionInfo posInfo, View convertView, ViewGroup parent) {
        moveCursorTo(posInfo);
        return bindItemView(posInfo, this.cursor, convertView, parent);
    }

    public Object getItemObject(PositionInfo posInfo) {
        if (this.cursor == null) {
            return null;
        }
        moveCursorTo(posInfo);
        // The item object is the cursor itself, moved to the row, not a separate per-row object.
        return this.cursor;
    }

    public long getItemIdAt(PositionInfo posInfo) {
        // Header rows carry item index -1 and get id -1.
        if (posInfo.itemIndex == -1) {
            return -1;
        }
        if (this.cursor == null) {
            return -1;
        }
        moveCursorTo(posInfo);
        // The id is read from the _ID column of the row just moved to.
        return this.cursor.getLong(this.idColumn);
    }
}
