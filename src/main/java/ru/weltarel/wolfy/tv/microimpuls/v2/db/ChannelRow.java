/*
 * Copies four columns out of the cursor's current row once, in the constructor, and exposes them
 * through getters. The cursor must sit on a row that has url, channelId, parentControl and
 * programName columns.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.database.Cursor;

/**
 * The values of one channel row, copied so that the cursor can be closed.
 */
public class ChannelRow {
    private final String url;
    private final int channelId;
    private final int parentControl;
    private final String programTitle;

    public ChannelRow(Cursor cursor) {
        url = cursor.getString(cursor.getColumnIndex("url"));
        channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
        parentControl = cursor.getInt(cursor.getColumnIndex("parentControl"));
        // Read from the column named programName, though the field and its getter say
        // programTitle.
        programTitle = cursor.getString(cursor.getColumnIndex("programName"));
    }

    public String getUrl() {
        return url;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getParentControl() {
        return parentControl;
    }

    public String getProgramTitle() {
        return programTitle;
    }
}
