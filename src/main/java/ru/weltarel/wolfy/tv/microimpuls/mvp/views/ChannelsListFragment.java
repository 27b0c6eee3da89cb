/*
 * Shows channels in a list with sticky section headers. setAdapter picks a headed adapter when a
 * section list is given and a header-free one otherwise. The list state is saved to a static field
 * on every pause and reapplied whenever an adapter is set. Listeners are kept in fields and bound
 * whenever both they and the list exist.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.SectionHeadersListViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelsListFragment extends Fragment implements IChannelsListViewContent {
    /**
     * Static, so the last paused list state is shared by every instance and survives fragment
     * recreation; it is reapplied after each adapter change, including a category switch.
     */
    private static Parcelable savedListState = null;
    private OnChannelsItemClickListener itemClickListener;
    private OnChannelsItemClickListener itemLongClickListener;
    private StickyListHeadersListView listView;
    private TextView emptyView;
    private AbsListView.OnScrollListener scrollListener;

    /**
     * The saved state is restored after the adapter is attached, since it positions within the new
     * adapter's rows; the list stays hidden during the swap.
     */
    private void setListAdapter(StickyListHeadersAdapter adapter) {
        listView.setVisibility(View.INVISIBLE);
        listView.setAdapter(adapter);
        // Restore list state
        if (savedListState != null) {
            listView.onRestoreInstanceState(savedListState);
        }
        listView.setVisibility(View.VISIBLE);
    }

    private void bindItemClickListener(StickyListHeadersListView stickyListView) {
        if (stickyListView != null && itemClickListener != null) {
            stickyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only cursor items are passed on, as a ChannelRow built before the cursor is
                    // closed.
                    if (parent.getItemAtPosition(position) instanceof Cursor) {
                        Cursor item = (Cursor) parent.getItemAtPosition(position);

                        if (item != null && itemClickListener != null) {
                            ChannelRow row = new ChannelRow(item);
                            item.close();
                            itemClickListener.onItemClick(row);
                        }
                    }
                }
            });
        }
    }

    /**
     * stickyListView is final so the listener can mark the pressed item as the single checked one
     * before dispatching.
     */
    private void bindItemLongClickListener(final StickyListHeadersListView stickyListView) {
        if (stickyListView != null && itemLongClickListener != null) {
            stickyListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean result = false;

                    if (stickyListView != null) {
                        stickyListView.setItemChecked(position, true);
                    }

                    if (parent.getItemAtPosition(position) instanceof Cursor) {
                        Cursor item = (Cursor) parent.getItemAtPosition(position);

                        if (item != null && itemLongClickListener != null) {
                            ChannelRow row = new ChannelRow(item);
                            item.close();
                            itemLongClickListener.onItemClick(row);
                        }

                        // Returning true consumes the long press for cursor items only.
                        result = true;
                    }

                    return result;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_channels_listview_content, container, false);
        listView = (StickyListHeadersListView) v.findViewById(R.id.listChannels);
        emptyView = (TextView) v.findViewById(R.id.empty);

        // Single choice mode lets the long-pressed item stay checked; headers stick to the top and
        // the list is not drawn beneath them.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setDrawingListUnderStickyHeader(false);
        listView.setAreHeadersSticky(true);

        listView.setEmptyView(emptyView);

        bindItemClickListener(listView);

        bindItemLongClickListener(listView);

        listView.setOnScrollListener(scrollListener);
        return v;
    }

    /**
     * Needs onCreateView to have run, as listView is used here without a null check.
     */
    @Override
    public void onPause() {
        // Save list state
        savedListState = listView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void setAdapter(@Nullable FasterBaseAdapter.FasterAdapterDataSource dataSource, @Nullable SparseArray<String> sectionList) {
        // The presenter passes a section list only for the all-channels source, so a single
        // category is shown without headers.
        if (dataSource == null) {
            setListAdapter((StickyListHeadersAdapter) null);
        } else if (sectionList != null) {
            setListAdapter(new SectionHeadersListViewAdapter(getActivity(), dataSource, sectionList, AppVariables.isSettingsChannelsIconsCacheEnabled()));
        } else {
            setListAdapter(new StickyListHeadersListViewAdapterWithoutHeaders(getActivity(), dataSource, AppVariables.isSettingsChannelsIconsCacheEnabled()));
        }
    }

    @Override
    public void setEmptyText(@StringRes int emptyText) {
        emptyView.setText(emptyText);
    }

    @Override
    public void setOnItemClickListener(OnChannelsItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
        bindItemClickListener(listView);
    }

    @Override
    public void setOnItemLongClickListener(OnChannelsItemClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
        bindItemLongClickListener(listView);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        if (listView != null) {
            listView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    public void updateContent() {
        if (listView != null) {
            BaseAdapter contentAdapter = (BaseAdapter) listView.getAdapter();

            if (contentAdapter != null) {
                contentAdapter.notifyDataSetChanged();
            }
        }
    }
}
