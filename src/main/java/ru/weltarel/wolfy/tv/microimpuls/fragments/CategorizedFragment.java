/*
 * Shows the categorized TV screen and leaves the logic to CategorizedFragmentPresenter. The
 * presenter helper connects the presenter on resume and disconnects it on pause, and onViewBounded
 * stores it. The presenter then pushes categories, the category name, the channels adapter and
 * progress state into the view through the public setters. User actions go back the other way: a
 * spinner pick calls onCategorySelected and the refresh button calls refreshChannelsList, and both
 * are skipped while no presenter is connected.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Categorized TV: the program categories in a spinner and the channels airing the chosen one.
 */
public class CategorizedFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
    private Spinner categoriesSpinner;
    private TextView categoryLabel;
    private TextView updateInfo;
    private ProgressBar progressBar;
    private StickyListHeadersListView listView;
    private TextView emptyView;
    private CategorizedFragmentPresenterHelper presenterHelper;
    private CategorizedFragmentPresenter presenter;
    /**
     * Kept from onCreateView so that onResume, which has no bundle of its own, can pass it to the
     * presenter helper.
     */
    private Bundle savedInstanceState;
    /**
     * The category row the spinner shows: only a change of row is the user's choice.
     */
    private long categoryShown = AdapterView.INVALID_ROW_ID;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        // The helper is created once per fragment instance and reused when only the view is
        // recreated.
        if (presenterHelper == null) {
            presenterHelper = new CategorizedFragmentPresenterHelper(this);
        }
        View v = inflater.inflate(R.layout.layout_categorized_fragment, container, false);
        categoriesSpinner = (Spinner) v.findViewById(R.id.categoriesSpinner);
        categoryLabel = (TextView) v.findViewById(R.id.categoryLabel);
        updateInfo = (TextView) v.findViewById(R.id.updateInfo);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        listView = (StickyListHeadersListView) v.findViewById(R.id.listChannels);
        emptyView = (TextView) v.findViewById(R.id.empty);
        // With no rows the list shows the empty view, whose text showMessage sets.
        listView.setEmptyView(emptyView);
        ChannelsLists.bindClicks(listView);
        ((Button) v.findViewById(R.id.refreshButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (presenter != null) {
                    presenter.refreshChannelsList();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume and passes the presenter from any earlier connection, null the
        // first time; onPause disconnects before super.onPause, mirroring this order.
        presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        presenterHelper.onPause();
        super.onPause();
    }

    @Override
    public void onViewBounded(BasePresenter connectedPresenter) {
        this.presenter = (CategorizedFragmentPresenter) connectedPresenter;
    }

    public void setCategories(final Cursor categories, int position) {
        SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                categories, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        // The shown row's id is recorded before the listener is attached, so the spinner's own
        // report of this selection is not taken as a pick. Example: rows with ids 3, 7 and 9 and
        // position 1 give categoryShown 7, so the report of id 7 is skipped, while a later pick of
        // the row with id 9 calls the presenter and records 9.
        categoryShown = adapter.getItemId(position);
        categoriesSpinner.setAdapter(adapter);
        categoriesSpinner.setSelection(position, false);
        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Compared by row id rather than position, and categoryShown is updated even while
                // no presenter is connected.
                boolean shown = id == categoryShown;
                categoryShown = id;
                if (presenter != null && !shown) {
                    presenter.onCategorySelected(categories, position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public void setCategoryName(String name) {
        categoryLabel.setText(name);
    }

    public void setChannelsAdapter(StickyListHeadersAdapter adapter) {
        ChannelsLists.setAdapter(listView, adapter);
        // A new adapter means loading has finished, so the progress bar is hidden here as well.
        progressBar.setVisibility(View.GONE);
    }

    public void showMessage(@StringRes int messageId) {
        emptyView.setText(messageId);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    public void showUpdateInfo() {
        updateInfo.setVisibility(View.VISIBLE);
    }

    public void hideUpdateInfo() {
        updateInfo.setVisibility(View.GONE);
    }

    public void stopRefreshAnimation() {
        progressBar.setVisibility(View.GONE);
    }
}
