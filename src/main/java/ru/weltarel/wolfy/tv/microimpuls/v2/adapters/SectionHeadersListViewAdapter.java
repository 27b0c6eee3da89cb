/*
 * A channel list adapter that groups rows into titled sections for a sticky-header list and for
 * section indexing. Sections come from a SparseArray whose keys are start positions and whose
 * values are titles. initSections copies them into two parallel arrays, ordered by start because
 * SparseArray keeps its keys ascending. Header id, header title and section lookup all use the
 * same scan: a row belongs to the last section whose start is not greater than its position.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SectionHeadersListViewAdapter extends ChannelsListAdapter
        implements SectionIndexer, StickyListHeadersAdapter {
    /**
     * Ascending start positions; index i pairs with sectionTitles[i].
     */
    private int[] sectionStarts;
    private String[] sectionTitles;

    public SectionHeadersListViewAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource dataSource,
                                         SparseArray<String> headers, boolean cacheEnabled) {
        super(context, dataSource, cacheEnabled);
        initSections(headers);
    }

    /**
     * Same scan as getSectionForPosition, but it returns the matching title rather than the index.
     */
    private String getSectionTitle(int position) {
        String title;
        for (int i = 0; i < sectionStarts.length; ++i) {
            if (position < sectionStarts[i]) {
                title = sectionTitles[i - 1];
                return title;
            }
        }

        title = sectionTitles[sectionStarts.length - 1];
        return title;
    }

    // Keys of the sparse array are the start positions of the sections
    private void initSections(SparseArray<String> headers) {
        final int numSections = headers.size();
        sectionStarts = new int[numSections];
        sectionTitles = new String[numSections];

        int sectionStart;
        for (int i = 0; i < numSections; i++) {
            sectionStart = headers.keyAt(i);
            sectionStarts[i] = sectionStart;
            sectionTitles[i] = headers.get(sectionStart);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Rows in one section share an id, so the list draws one header per section.
        return getSectionForPosition(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder headerHolder;

        // Views are recycled: a new view stores its title TextView in a holder tag, and a reused
        // view only gets the new title.
        if (null == convertView) {
            headerHolder = new HeaderViewHolder();

            convertView = inflater.inflate(R.layout.layout_channels_list_header, parent, false);
            headerHolder.titleView = (TextView) convertView.findViewById(R.id.list_header_title);
            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderViewHolder) convertView.getTag();
        }

        headerHolder.titleView.setText(getSectionTitle(position));
        return convertView;
    }

    @Override
    public int getPositionForSection(int section) {
        int position = 0;
        // With no sections every section maps to position 0; otherwise section is clamped into
        // range, e.g. with starts {0, 5, 12} section 9 gives 12 and section -1 gives 0.
        if (0 != sectionStarts.length) {
            int i = section;
            if (section >= sectionStarts.length) {
                i = sectionStarts.length - 1;
            } else if (i < 0) {
                i = 0;
            }
            position = sectionStarts[i];
        }

        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The first start greater than position ends the scan and the section before it is
        // returned. With starts {0, 5, 12}, position 7 stops at 12 and returns 1, while position
        // 12 finds no greater start and returns 2.
        for (int i = 0; i < sectionStarts.length; ++i) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }

        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        // No section labels are offered; only the mapping between positions and sections is
        // provided.
        return new Object[0];
    }

    private static class HeaderViewHolder {
        TextView titleView;
    }
}
