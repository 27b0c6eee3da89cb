/*
 * Runs a search screen made of a SearchView, a history list and a results grid, which is a child
 * GridViewAndroidFragment. Opening the search field or clearing its text shows the history and
 * cancels the search. Submitting a non-empty query sends it to the presenter and hides the
 * history. The presenter hands results back through setChannelsAdapter, which shows either the
 * grid or the history with a no-result label. Tapping a history row submits its stored query
 * again, and tapping a grid item posts a playback request on the bus. The presenter is registered
 * on the bus when it is bound and on resume, and unregistered on pause.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class SearchViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    private SearchPresenterHelper helper;

    private ListView historyListView;
    private TextView label;
    private LinearLayout historyContainer;
    private FrameLayout frameChannels;

    private @Nullable GridViewAndroidFragment gridViewFragment;
    private Bundle savedInstanceState;

    @Nullable
    private SearchPresenter presenter;

    /**
     * Set after onSaveInstanceState and reset in onCreateView.
     */
    private boolean isStateSaved = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.savedInstanceState = savedInstanceState;

        this.isStateSaved = false;

        // Created once per fragment instance and reused when the view is rebuilt.
        if (helper == null)
            helper = new SearchPresenterHelper(getActivity(), this);

        View v = inflater.inflate(R.layout.search, container, false);
        historyListView = (ListView) v.findViewById(R.id.listViewHistory);

        label = (TextView) v.findViewById(R.id.searchLabel);
        historyContainer = (LinearLayout) v.findViewById(R.id.historyContainer);
        frameChannels = (FrameLayout) v.findViewById(R.id.channelsListContainer);

        final SearchView searchView = (SearchView) v.findViewById(R.id.searchField);

        FragmentManager fragmentManager = getChildFragmentManager();
        // This is null if the layout lacks the child fragment. Results and grid clicks are then
        // ignored.
        gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridViewSearchLayout);

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayHistoryView();
            }
        });

        // Returning false lets the SearchView run its own close handling after the history is
        // shown.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                displayHistoryView();
                if (presenter != null)
                    presenter.onSearchCancelled();
                label.setText(R.string.searchViewSearchLabel);
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // An empty submit does nothing. The label changes only when a presenter is bound,
                // but the history is hidden for any non-empty query.
                if (!TextUtils.isEmpty(query)) {
                    if (presenter != null) {
                        label.setText(R.string.searchViewSearchInProgressLabel);
                        presenter.setSearchQuery(query);
                    }
                    historyContainer.setVisibility(View.INVISIBLE);
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text has the same effect as closing: the history comes back and the
                // search is cancelled.
                if (TextUtils.isEmpty(newText)) {
                    displayHistoryView();
                    if (presenter != null) {
                        presenter.onSearchCancelled();
                    }
                }
                return false;
            }
        });

        if (savedInstanceState != null) {
            savedInstanceState.getParcelable("grid");
        }

        historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
                // The history rows must hold a searchKeyText column.
                Cursor cursor = (Cursor) adapter.getItemAtPosition(position);
                cursor.moveToFirst();

                if (cursor.getCount() > 0) {
                    String query = cursor.getString(cursor.getColumnIndex("searchKeyText"));
                    searchView.setIconified(false);
                    // Passing true submits the query, which goes through onQueryTextSubmit as if
                    // it had been typed.
                    searchView.setQuery(query, true);
                } else {
                    // When the cursor is empty, the history adapter is refreshed instead.
                    updateHistoryListView();
                }
            }
        });

        if (gridViewFragment != null) {
            gridViewFragment.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                @Override
                public void onItemClick(Cursor selectedRow) {
                    // The row must hold url, channelId, parentControl and programName. Playback is
                    // requested over the bus.
                    if (selectedRow != null) {
                        selectedRow.moveToFirst();
                        String streamUrl = selectedRow.getString(selectedRow.getColumnIndex("url"));
                        int channelId = selectedRow.getInt(selectedRow.getColumnIndex("channelId"));
                        int parentControl = selectedRow.getInt(selectedRow.getColumnIndex("parentControl"));
                        String programName = selectedRow.getString(selectedRow.getColumnIndex("programName"));

                        BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, streamUrl, programName));
                    }
                }
            });
        }

        return v;
    }

    public void updateHistoryListView() {
        // The cast expects the history adapter to be a BaseAdapter. If none is set, nothing
        // happens.
        BaseAdapter adapter = (BaseAdapter) historyListView.getAdapter();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    private void displayHistoryView() {
        updateHistoryListView();
        frameChannels.setVisibility(View.INVISIBLE);
        historyContainer.setVisibility(View.VISIBLE);
    }

    private void displayChannelsView() {
        frameChannels.setVisibility(View.VISIBLE);
        historyContainer.setVisibility(View.INVISIBLE);
    }

    public void setHistoryAdapter(ListAdapter adapter) {
        historyListView.setAdapter(adapter);
    }

    public void setChannelsAdapter(ListAdapter adapter) {
        // A null adapter or one with zero rows shows the no-result label and the history. It also
        // passes null to the grid, which then shows its empty placeholder.
        if (adapter == null || adapter.getCount() <= 0) {
            label.setText(R.string.searchViewSearchNoResultLabel);
            displayHistoryView();
            if (gridViewFragment != null) {
                gridViewFragment.setAdapter(null);
            }
        } else {
            if (gridViewFragment != null)
                gridViewFragment.setAdapter(adapter);

            // The grid adapter is set before the grid becomes visible. The label is updated last.
            displayChannelsView();
            label.setText(R.string.searchViewSearchResultLabel);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the presenter receives bus events only while
        // the fragment is resumed.
        if (this.presenter != null)
            BusProvider.register(presenter);

        // The helper is called even when no presenter has been bound yet.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        helper.onPause();
        if (this.presenter != null)
            BusProvider.unregister(presenter);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        isStateSaved = true;
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        this.presenter = (SearchPresenter) presenter;
        // Uses registerIfNotExists, whereas onResume uses register.
        if (presenter != null)
            BusProvider.registerIfNotExists(this.presenter);
    }

    @Override
    public void onDestroyView() {
        if (!isStateSaved) {
        }

        super.onDestroyView();
    }

}
