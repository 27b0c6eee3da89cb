/*
 * Implements ChannelsView by keeping the category spinner itself and forwarding every list call to
 * a child fragment chosen by screen size: ChannelsGridFragment on large screens or wider,
 * ChannelsListFragment otherwise. The presenter that ChannelsListPresenterHelper connects on
 * resume sets the spinner adapter, position and listener, and asks for content updates. Those
 * updates run after the delay set by setUpdateDelay. The helper disconnects the presenter on
 * pause.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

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
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.mvp.presenters.ChannelsListPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

/**
 * The TV tab: the categories spinner and the channels of the chosen one, as a list, or as a grid on
 * large screens.
 */
public class ChannelsViewFragment extends Fragment implements ChannelsView, PresenterHelper.PresenterConnectedCallback {
    private Spinner categoriesSpinner;
    private IChannelsListViewContent content;
    private ChannelsListPresenterHelper presenterHelper;
    private BasePresenter presenter;
    private Bundle savedInstanceState;
    /**
     * Stays in force for every later updateContent until changed; 0 runs the update on the next
     * pass of the main loop.
     */
    private int updateDelayMillis = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept from onCreateView so onResume can hand it to the presenter helper.
        this.savedInstanceState = savedInstanceState;
        if (presenterHelper == null) {
            presenterHelper = new ChannelsListPresenterHelper(this);
        }
        View v = inflater.inflate(R.layout.layout_channels_fragment, container, false);
        categoriesSpinner = (Spinner) v.findViewById(R.id.categoriesSpinner);
        // After a restore the child fragment manager already holds the content fragment, so it is
        // reused instead of a second one being added.
        Fragment contentFragment = getChildFragmentManager().findFragmentById(R.id.channelsContent);
        if (contentFragment == null) {
            contentFragment = getResources().getConfiguration().isLayoutSizeAtLeast(
                    android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE)
                    ? new ChannelsGridFragment() : new ChannelsListFragment();
            // commitNow runs the transaction at once, so the fragment is added before this method
            // returns.
            getChildFragmentManager().beginTransaction().add(R.id.channelsContent, contentFragment).commitNow();
        }
        // Every content fragment must implement IChannelsListViewContent, or this cast fails.
        content = (IChannelsListViewContent) contentFragment;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes the presenter of any earlier connection, null the first time; onViewBounded
        // receives the one connected.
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

    @Override
    public void setCategoriesAdapter(SpinnerAdapter adapter) {
        categoriesSpinner.setAdapter(adapter);
    }

    @Override
    public void setCategoryPosition(int position) {
        // false: the spinner moves to the row without animating.
        categoriesSpinner.setSelection(position, false);
    }

    @Override
    public void setOnCategorySelectedListener(final OnCategorySelectedListener listener) {
        categoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every selection the spinner reports is passed on, with no check that the row
                // changed, unlike CategorizedFragment.
                listener.onCategorySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * How long the next content update waits, so that an update notice can be seen first.
     */
    @Override
    public void setUpdateDelay(int delayMillis) {
        updateDelayMillis = delayMillis;
    }

    /**
     * The channels' own empty view shows whenever they have no rows.
     */
    @Override
    public void showEmptyView() {
    }

    /**
     * The rows stay: updateContent, which follows, reads them again from the database.
     */
    @Override
    public void resetContent() {
    }

    @Override
    public void setAdapter(@Nullable FasterBaseAdapter.FasterAdapterDataSource dataSource, @Nullable SparseArray<String> sectionList) {
        content.setAdapter(dataSource, sectionList);
    }

    @Override
    public void setOnItemClickListener(OnChannelsItemClickListener onItemClickListener) {
        content.setOnItemClickListener(onItemClickListener);
    }

    @Override
    public void setOnItemLongClickListener(OnChannelsItemClickListener onItemLongClickListener) {
        content.setOnItemLongClickListener(onItemLongClickListener);
    }

    @Override
    public void setEmptyText(@StringRes int emptyText) {
        content.setEmptyText(emptyText);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener scrollListener) {
        content.setOnScrollListener(scrollListener);
    }

    @Override
    public void updateContent() {
        // Posted through the spinner's handler, so the update runs on the main thread after
        // updateDelayMillis. For example, a delay of 1500 leaves 1.5 seconds for an update notice
        // before the content reloads.
        categoriesSpinner.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.updateContent();
            }
        }, updateDelayMillis);
    }
}
