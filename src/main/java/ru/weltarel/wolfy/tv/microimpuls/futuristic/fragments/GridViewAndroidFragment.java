/*
 * Shows channel items in a grid and controls how a new adapter is put into it. setAdapter shows a
 * loading text and swaps adapters, immediately or 300 ms later on the UI thread. One second after
 * each call, it re-applies the adapter if the grid reports one column or fewer, at most three
 * times per view. Click, long-click and scroll listeners are kept in fields and attached both in
 * onCreateView and in their setters, so they may be set before or after the view exists. A
 * self-reposting handler refreshes the adapter until stopProgramTimeProgressUpdate or onDestroy
 * removes its messages.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class GridViewAndroidFragment extends Fragment {
    private Handler channelsListViewUpdateHandler;
    private GridView channelsGridView;
    private TextView emptyListTextView;
    private ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener;
    private IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemLongClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;
    /**
     * Counts re-applies made by the one-second check. It is reset only in onCreateView and not in
     * setAdapter, so all setAdapter calls in one view's lifetime share the limit of three.
     */
    private int adapterResetCycles = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        adapterResetCycles = 0;

        View v = inflater.inflate(R.layout.layout_grid_view_android_fragment, container, false);
        channelsGridView = (GridView) v.findViewById(R.id.categoriesGridView);
        emptyListTextView = (TextView) v.findViewById(android.R.id.empty);

        // Reads the activity's configuration, so the fragment must be attached when its view is
        // created.
        int numColumns = determineColumnsCount();
        channelsGridView.setNumColumns(numColumns);
        channelsGridView.setEmptyView(emptyListTextView);

        setViewItemClickListener(channelsGridView);
        setViewItemLongClickListener(channelsGridView);

        channelsGridView.setOnScrollListener(onChannelsItemScrollListener);

        return v;
    }

    /**
     * Needs the view, since emptyListTextView is only set in onCreateView. Because setAdapter
     * writes the loading message on every call, call this after setAdapter for its text to remain.
     */
    public void setEmptyText(@StringRes int stringId) {
        emptyListTextView.setText(stringId);
    }

    /**
     * Must be called after onCreateView, because both view fields are used without a null check.
     */
    public void setAdapter(final ListAdapter adapter) {
        final ListAdapter nextAdapter;
        if (adapter != null)
            nextAdapter = adapter;
        else {
            channelsGridView.setEmptyView(emptyListTextView);
            // A null adapter becomes an empty ArrayAdapter, so the grid has no rows and shows the
            // empty view. The click handlers ignore its items because they are not cursors.
            nextAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[] {});
        }

        emptyListTextView.setText(R.string.listLoadingMessage);

        // TimerTask bodies run on the Timer's background thread. For that reason every grid change
        // below is posted back through runOnUiThread.
        Timer updateTimer = new Timer();

        final ListAdapter currentAdapter = channelsGridView.getAdapter();
        // If nothing is shown yet or an ArrayAdapter (such as the empty placeholder) is shown, the
        // grid is blanked with an empty adapter and the real one is applied after 300 ms. Any
        // other current adapter is replaced at once.
        if (currentAdapter == null || currentAdapter instanceof ArrayAdapter) {
            channelsGridView.setVisibility(View.INVISIBLE);
            channelsGridView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new String[] {}));
            channelsGridView.setVisibility(View.VISIBLE);
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // If the fragment has been detached by the time the task runs, getActivity is
                    // null and the delayed swap is dropped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (channelsGridView != null)
                                    channelsGridView.setAdapter(nextAdapter);
                            }
                        });
                    }
                }
            }, 300);
        } else {
            channelsGridView.setAdapter(nextAdapter);
        }

        // Re-apply the adapter if the grid ended up with a single column
        Timer check = new Timer();
        // Each call schedules its own check, which is bound to that call's nextAdapter.
        check.schedule(new TimerTask() {
            @Override
            public void run() {
                final Activity activity = getActivity();
                // The check is skipped when the fragment is detached or its activity is finishing,
                // so runOnUiThread is never reached on a dead screen.
                if (activity ==  null || activity.isFinishing())
                    return;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: if every check finds one column, adapterResetCycles goes 0→1,
                        // 1→2 and 2→3, and from the fourth check onward nothing is done. Each
                        // retry is reported to Sentry before it runs.
                        if (channelsGridView.getNumColumns()<=1 && adapterResetCycles<3) {
                            SentryLogger.captureException(new Exception("channelsGridView.getNumColumns == 1, again"));
                            try {
                                // The counter goes up before the swap, so a retry that throws
                                // still counts toward the limit.
                                adapterResetCycles++;

                                channelsGridView.setVisibility(View.INVISIBLE);
                                channelsGridView.setAdapter(nextAdapter);
                                channelsGridView.setVisibility(View.VISIBLE);
                            } catch (Exception e) {
                                SentryLogger.captureException(e);
                            }
                        }
                    }
                });
            }
        }, 1000);
    }

    public void stopProgramTimeProgressUpdate() {
        // Removing all callbacks and messages ends the reposting loop in UpdateProgressHandler.
        if (channelsListViewUpdateHandler != null)
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
    }

    public void startProgramTimeProgressUpdate() {
        // Binds to the adapter present right now, so an adapter set later is not refreshed by this
        // handler. The cast requires a BaseAdapter. The first refresh comes after 20 s.
        channelsListViewUpdateHandler = new ProgramCategoriesViewFragment.UpdateProgressHandler((BaseAdapter) channelsGridView.getAdapter());
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(),
                AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
    }

    public void setOnItemClickListener(ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener) {
        this.onChannelsItemClickListener = onChannelsItemClickListener;
        setViewItemClickListener(channelsGridView);
    }

    public void setOnItemLongClickListener(IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemClickListener) {
        this.onChannelsItemLongClickListener = onChannelsItemClickListener;
        setViewItemLongClickListener(channelsGridView);
    }

    /**
     * Stored so that onCreateView can attach it when the view does not exist yet.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onChannelsItemScrollListener = onScrollListener;
        if (channelsGridView != null)
            channelsGridView.setOnScrollListener(onChannelsItemScrollListener);
    }

    public void updateContent() {
        if (channelsGridView != null) {
            // The cast expects a BaseAdapter. Both the placeholder ArrayAdapter and cursor
            // adapters are BaseAdapters.
            BaseAdapter adapter = (BaseAdapter) channelsGridView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The value 3 set first is always overwritten, because the default branch covers every other
     * size. For example, a large or xlarge screen gives 4 columns in landscape and 3 in portrait.
     * Normal, small and undefined sizes give 3 in landscape and 2 in portrait.
     */
    private int determineColumnsCount() {

        int columns = 3;

        Configuration configuration = getActivity().getResources().getConfiguration();
        boolean isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (configuration.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                columns = isLandscape ? 4 : 3;
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
            default:
                columns = isLandscape ? 3 : 2;
                break;
        }

        return columns;
    }

    private void setViewItemLongClickListener(final GridView channelsGridView) {
        if (channelsGridView == null || onChannelsItemLongClickListener == null)
            return;

        channelsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                ListAdapter adapter = (ListAdapter) parent.getAdapter();
                Object item = adapter.getItem(position);
                // Returning false for items that are not cursors leaves the long press unconsumed,
                // so the view can handle it itself.
                if (!(item instanceof Cursor))
                    return false;

                Cursor selectedRow = (Cursor) adapter.getItem(position);

                if (selectedRow != null && onChannelsItemLongClickListener != null) {
                    // The ChannelRow is built before the cursor is closed, and the listener
                    // receives the row rather than the cursor.
                    ChannelRow row = new ChannelRow(selectedRow);
                    selectedRow.close();

                    onChannelsItemLongClickListener.onItemClick(row);
                }

                // Any item that is a cursor consumes the long press, even when no listener is set.
                return true;
            }
        });
    }

    private void setViewItemClickListener(final GridView channelsGridView) {

        if (channelsGridView == null || onChannelsItemClickListener == null)
            return;

        channelsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListAdapter adapter = (ListAdapter) parent.getAdapter();
                Object item = adapter.getItem(position);
                if (!(item instanceof Cursor))
                    return;

                Cursor selectedRow = (Cursor) adapter.getItem(position);

                // The cursor is passed only if it has rows, and it is closed after the listener
                // returns. The listener must therefore read everything it needs during the
                // callback.
                if (selectedRow!= null && selectedRow.getCount() > 0 && onChannelsItemClickListener != null) {
                    onChannelsItemClickListener.onItemClick(selectedRow);
                    selectedRow.close();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops the progress loop before the fragment is torn down, so no refresh is posted
        // afterwards.
        stopProgramTimeProgressUpdate();

        super.onDestroy();
    }

}
