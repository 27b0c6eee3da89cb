package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.database.Cursor;
import android.database.MatrixCursor;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

/**
 * No channels. A list cleared with an adapter over it keeps working: StickyListHeadersListView
 * fails on its next layout once its adapter is set to null.
 */
public class EmptyChannelsDataSource implements FasterBaseAdapter.FasterAdapterDataSource {
    @Override
    public Cursor getRowById(long id) {
        return new MatrixCursor(new String[]{"_id"});
    }

    @Override
    public Cursor getRowIds() {
        return new MatrixCursor(new String[]{"_id"});
    }
}
