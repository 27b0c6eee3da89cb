/*
 * A list adapter that holds one id cursor and opens a fresh single-row cursor through the data
 * source each time getView needs a row. getView hands that row to the subclass's newView and
 * bindView and then closes it. notifyDataSetChanged swaps in a new id cursor before the list
 * redraws.
 */
package ru.weltarel.wolfy.tv.appcore.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Keeps only the row ids in memory and reads a whole row when it is shown. Column 0 of the id
 * cursor is the row id.
 */
public abstract class FasterBaseAdapter extends BaseAdapter {
    protected final Context mContext;
    /**
     * Owned by the adapter: it is closed and replaced on every notifyDataSetChanged.
     */
    protected Cursor mRowIds;
    private final FasterAdapterDataSource dataSource;

    public interface FasterAdapterDataSource {
        Cursor getRowById(long id);

        Cursor getRowIds();
    }

    public FasterBaseAdapter(Context context, FasterAdapterDataSource dataSource) {
        this.mContext = context;
        this.dataSource = dataSource;
        this.mRowIds = dataSource.getRowIds();
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);

    @Override
    public int getCount() {
        // A null id cursor makes the list empty.
        return mRowIds != null ? mRowIds.getCount() : 0;
    }

    /**
     * A new cursor on the row, already on it; the caller closes it.
     */
    @Override
    public Object getItem(int position) {
        Cursor row = dataSource.getRowById(getItemId(position));
        if (row != null) {
            row.moveToFirst();
        }
        return row;
    }

    @Override
    public long getItemId(int position) {
        // An out-of-range position makes moveToPosition false, and -1 is returned, which getItem
        // then passes to getRowById.
        if (mRowIds != null && mRowIds.moveToPosition(position)) {
            return mRowIds.getLong(0);
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row may be null, and newView and bindView then receive null.
        Cursor row = (Cursor) getItem(position);
        try {
            View view = convertView != null ? convertView : newView(mContext, row, parent);
            bindView(view, mContext, row);
            return view;
        } finally {
            if (row != null) {
                row.close();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // The old cursor is closed before the new one replaces it, and the list is told to redraw
        // only after the swap.
        if (mRowIds != null) {
            mRowIds.close();
        }
        mRowIds = dataSource.getRowIds();
        super.notifyDataSetChanged();
    }
}
