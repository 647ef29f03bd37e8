/*
 * Serves column 0 itself. Every numeric getter on any other column parses the subclass's getString
 * result, so a non-numeric string there throws NumberFormatException.
 */
package com.telleto;

import android.database.AbstractCursor;

/**
 * A read-only cursor over rows that a subclass serves by position (mPos): getCount and
 * getString(column) for the columns icon, result and class. Column 0, _id, is the row position.
 */
public abstract class Callback extends AbstractCursor {
    private static final String[] COLUMNS = {"_id", "icon", "result", "class"};

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public long getLong(int column) {
        // Column 0 returns the current position mPos, so row 3 has _id 3. getInt and getShort then
        // narrow this long with a plain cast.
        return column == 0 ? mPos : Long.parseLong(getString(column));
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public double getDouble(int column) {
        return column == 0 ? mPos : Double.parseDouble(getString(column));
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public boolean isNull(int column) {
        return column != 0 && getString(column) == null;
    }
}
