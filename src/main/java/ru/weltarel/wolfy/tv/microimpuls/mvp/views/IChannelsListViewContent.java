/*
 * Contract shared by the grid and list channel views, so the presenter binds either one through
 * the same calls.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.SparseArray;
import android.widget.AbsListView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public interface IChannelsListViewContent {
    interface OnChannelsItemClickListener {
        void onItemClick(ChannelRow row);
    }

    /**
     * A null source detaches the content; a null section list means rows are shown without
     * headers.
     */
    void setAdapter(@Nullable FasterBaseAdapter.FasterAdapterDataSource dataSource, @Nullable SparseArray<String> sectionList);
    void setOnItemClickListener(OnChannelsItemClickListener onItemClickListener);
    void setOnItemLongClickListener(OnChannelsItemClickListener onItemLongClickListener);
    void setEmptyText(@StringRes int emptyText);
    void setOnScrollListener(AbsListView.OnScrollListener scrollListener);
    void updateContent();
}
