/*
 * Shows channels as a grid whose column count follows screen size and orientation. The presenter
 * supplies a cursor data source through setAdapter, which wraps it in a grid adapter; the section
 * list is ignored here. Click, long-press and scroll listeners may be set before or after the view
 * exists: they are kept in fields and bound in onCreateView, or at once when the grid is present.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class ChannelsGridFragment extends Fragment implements IChannelsListViewContent {
    private OnChannelsItemClickListener itemClickListener;
    private OnChannelsItemClickListener itemLongClickListener;
    private GridView gridView;
    private TextView emptyView;
    private AbsListView.OnScrollListener scrollListener;

    /**
     * Large and extra-large screens get 3 columns in landscape and 2 in portrait; normal and every
     * other size get 2 and 1. Needs an attached activity.
     */
    private int getColumnCount() {
        int columns = 1;
        Configuration config = getActivity().getResources().getConfiguration();
        boolean isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        switch (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                columns = isLandscape ? 3 : 2;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            default:
                columns = isLandscape ? 2 : 1;
                break;
        }

        return columns;
    }

    /**
     * Binds only when both the grid and the listener exist, so it is called from onCreateView and
     * from the setter to cover either order.
     */
    private void bindItemClickListener(GridView gridView) {
        if (gridView != null && itemClickListener != null) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListAdapter adapter = (ListAdapter) parent.getAdapter();

                    // Only cursor items are passed on; the ChannelRow is built before the cursor
                    // is closed, and the listener receives the row.
                    if (adapter.getItem(position) instanceof Cursor) {
                        Cursor item = (Cursor) adapter.getItem(position);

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

    private void bindItemLongClickListener(GridView gridView) {
        if (gridView != null && itemLongClickListener != null) {
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ListAdapter adapter = (ListAdapter) parent.getAdapter();
                    boolean result = false;

                    // Returns true, consuming the long press, only for cursor items; other items
                    // leave it to the grid.
                    if (adapter.getItem(position) instanceof Cursor) {
                        Cursor item = (Cursor) adapter.getItem(position);

                        if (item != null && itemLongClickListener != null) {
                            ChannelRow row = new ChannelRow(item);
                            item.close();
                            itemLongClickListener.onItemClick(row);
                        }

                        result = true;
                    }

                    return result;
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are kept in fields; setAdapter and setEmptyText use them without null checks,
        // so they need this to have run first.
        View v = inflater.inflate(R.layout.layout_channels_cardview_content, container, false);
        gridView = (GridView) v.findViewById(R.id.categoriesGridView);
        emptyView = (TextView) v.findViewById(R.id.empty);

        int columns = getColumnCount();

        gridView.setNumColumns(columns);

        gridView.setEmptyView(emptyView);

        bindItemClickListener(gridView);

        bindItemLongClickListener(gridView);

        gridView.setOnScrollListener(scrollListener);
        return v;
    }

    @Override
    public void setAdapter(@Nullable FasterBaseAdapter.FasterAdapterDataSource dataSource, @Nullable SparseArray<String> sectionList) {
        if (dataSource != null) {
            // Icon caching follows the app setting at the moment the adapter is built. The empty
            // text becomes the loading message, which the grid shows while the new adapter has no
            // rows.
            AndroidGridViewAdapter adapter = new AndroidGridViewAdapter(getActivity(), dataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());

            emptyView.setText(R.string.listLoadingMessage);

            gridView.setVisibility(View.INVISIBLE);
            gridView.setAdapter(adapter);
            gridView.setVisibility(View.VISIBLE);
        } else {
            // A null source detaches the adapter, so the grid shows its empty view.
            gridView.setAdapter(null);
        }
    }

    @Override
    public void setEmptyText(@StringRes int emptyText) {
        emptyView.setText(emptyText);
    }

    @Override
    public void setOnItemClickListener(OnChannelsItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
        bindItemClickListener(gridView);
    }

    @Override
    public void setOnItemLongClickListener(OnChannelsItemClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
        bindItemLongClickListener(gridView);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
        if (gridView != null) {
            gridView.setOnScrollListener(scrollListener);
        }
    }

    @Override
    public void updateContent() {
        if (gridView != null) {
            BaseAdapter contentAdapter = (BaseAdapter) gridView.getAdapter();
            if (contentAdapter != null) {
                contentAdapter.notifyDataSetChanged();
            }
        }
    }
}
