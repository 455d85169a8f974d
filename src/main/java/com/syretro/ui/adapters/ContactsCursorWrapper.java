/*
 * Every move goes through moveToPosition, which tracks its own position over the filter and moves
 * the wrapped cursor to the mapped row. Outside the filter, the position is clamped to -1 or the
 * count. For example, filter {4, 1} maps position 0 to row 4 and position 1 to row 1; moveToNext
 * from 1 sets position 2 and returns false.
 */
package com.syretro.ui.adapters;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor that shows only some rows of another, in the order given: its position i is the
 * wrapped cursor's row filter[i].
 */
public class ContactsCursorWrapper extends CursorWrapper {
    private final int[] filter;
    /**
     * Starts before the first row, as a new cursor does.
     */
    private int position = -1;

    private ContactsCursorWrapper(Cursor cursor, int[] filter) {
        super(cursor);
        this.filter = filter;
    }

    public static Cursor createUsingFilter(Cursor cursor, int[] filter) {
        return new ContactsCursorWrapper(cursor, filter);
    }

    @Override
    public int getCount() {
        return filter.length;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean moveToPosition(int newPosition) {
        // An out-of-range move leaves the wrapped cursor where it was; only this position is
        // clamped.
        if (newPosition < 0 || newPosition >= filter.length) {
            position = newPosition < 0 ? -1 : filter.length;
            return false;
        }
        position = newPosition;
        return super.moveToPosition(filter[newPosition]);
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(position + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        return moveToPosition(filter.length - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(position + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(position - 1);
    }

    @Override
    public boolean isFirst() {
        return filter.length > 0 && position == 0;
    }

    @Override
    public boolean isLast() {
        return filter.length > 0 && position == filter.length - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        // An empty filter reports both before first and after last, as an empty cursor does.
        return filter.length == 0 || position == -1;
    }

    @Override
    public boolean isAfterLast() {
        return filter.length == 0 || position == filter.length;
    }
}
