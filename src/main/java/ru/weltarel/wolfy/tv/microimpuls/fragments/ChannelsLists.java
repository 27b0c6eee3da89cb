package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.widget.AdapterView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The channel lists of the favourites and categorized tabs: a click plays the channel, a long
 * click opens its menu.
 */
final class ChannelsLists {
    private ChannelsLists() {
    }

    static void bindClicks(StickyListHeadersListView list) {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.onChannelsListViewItemClick(parent, position);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.onChannelsListViewItemLongClick(parent, position);
                return true;
            }
        });
    }

    /**
     * A null adapter clears the list with an empty one: StickyListHeadersListView fails on its
     * next layout once its adapter is set to null.
     */
    static void setAdapter(StickyListHeadersListView list, StickyListHeadersAdapter adapter) {
        list.setAdapter(adapter != null ? adapter : new StickyListHeadersListViewAdapterWithoutHeaders(
                list.getContext(), new FasterBaseAdapter.FasterAdapterDataSource() {
                    @Override
                    public Cursor getRowById(long id) {
                        return new MatrixCursor(new String[]{"_id"});
                    }

                    @Override
                    public Cursor getRowIds() {
                        return new MatrixCursor(new String[]{"_id"});
                    }
                }, false));
    }
}
