/*
 * A channel list adapter that fits into sticky-header and section-index lists but shows a single
 * section with no header. Every row reports header id 0 and section 0, and any section maps to
 * position 0, so the list treats all rows as one group.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyListHeadersListViewAdapterWithoutHeaders extends ChannelsListAdapter
        implements SectionIndexer, StickyListHeadersAdapter {

    public StickyListHeadersListViewAdapterWithoutHeaders(Context context,
                                                          FasterBaseAdapter.FasterAdapterDataSource dataSource,
                                                          boolean cacheEnabled) {
        super(context, dataSource, cacheEnabled);
    }

    @Override
    public long getHeaderId(int position) {
        return 0;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // A blank View stands in for the header, so nothing visible is drawn above the rows.
        return new View(mContext);
    }

    @Override
    public int getPositionForSection(int section) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return new Object[0];
    }
}
