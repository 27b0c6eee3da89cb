/*
 * Shows the favourite channels in a sticky-header list, and the presenter that
 * FavoritesTabPresenterHelper connects on resume fills it through the public methods. Clicks and
 * long clicks are bound in ChannelsLists. Each way of emptying the list passes a null adapter to
 * ChannelsLists.setAdapter and then, where given, sets a text for the empty view that shows while
 * the list has no rows.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.FavoritesTabPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The favourite channels, newest first. A click plays the channel, a long click opens its menu.
 */
public class FavoritesFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private StickyListHeadersListView listView;
    private TextView emptyView;
    private FavoritesTabPresenterHelper presenterHelper;
    private BasePresenter presenter;
    /**
     * Kept from onCreateView so onResume can hand it to the presenter helper.
     */
    private Bundle savedInstanceState;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        if (presenterHelper == null) {
            presenterHelper = new FavoritesTabPresenterHelper(this);
        }
        View v = inflater.inflate(R.layout.layout_channels_listview_content, container, false);
        listView = (StickyListHeadersListView) v.findViewById(R.id.listChannels);
        emptyView = (TextView) v.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        ChannelsLists.bindClicks(listView);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The helper gets the presenter of any earlier connection, null the first time, and
        // reports a new one through onViewBounded.
        presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        presenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter) {
        this.presenter = connectedPresenter;
    }

    public void showEmptyList(long delayMillis) {
        setChannelsAdapter(null);
        // Set after clearing, so the empty view that the cleared list shows reads the loading
        // text.
        emptyView.setText(R.string.listLoadingMessage);
    }

    public void clearList() {
        setChannelsAdapter(null);
    }

    public void setChannelsAdapter(StickyListHeadersAdapter adapter) {
        ChannelsLists.setAdapter(listView, adapter);
    }

    public void showNoChannels() {
        setChannelsAdapter(null);
        // Same clearing, with the empty-favourites text instead of the loading one.
        emptyView.setText(R.string.favoritesListIsEmpty);
    }
}
