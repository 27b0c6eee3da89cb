/*
 * Builds a screen of a category drawer next to a channel grid, where the grid is a child
 * GridViewAndroidFragment looked up by id in the layout. Most public methods forward to that grid
 * fragment and do nothing when it was not found. A CategoriesPresenterHelper is created once, on
 * the first onCreateView, and is told about pause, resume and state saving. The presenter reaches
 * this fragment through onViewBounded and is handed back to the helper on each resume. The file
 * also declares the progress-refresh handler and the click callback that the grid fragment uses.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.CategoriesPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class ProgramCategoriesViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    private @Nullable GridViewAndroidFragment gridViewFragment;
    private TextView categoriesLabel;
    private DrawerLayout drawerLayout;
    private ListView categoriesList;
    private @Nullable CategoriesPresenterHelper presenterHelper;
    private @Nullable Bundle savedInstanceState;

    private BasePresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Kept so that onResume can pass the creation state to the helper.
        this.savedInstanceState = savedInstanceState;

        // Created only if missing, so the helper outlives view re-creation while the fragment
        // instance lives.
        if (presenterHelper == null)
            presenterHelper = new CategoriesPresenterHelper(getActivity(), this);

        View v = inflater.inflate(R.layout.layout_categories_fragment, container, false);

        categoriesLabel = (TextView) v.findViewById(R.id.categoryLabel);
        drawerLayout = (DrawerLayout) v.findViewById(R.id.drawerLayout);
        categoriesList = (ListView) v.findViewById(R.id.categoriesList);
        // The categories are in the drawer: a tap on the label opens it, as does a swipe from its
        // edge.
        categoriesLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(categoriesList);
            }
        });

        FragmentManager fragmentManager = getChildFragmentManager();
        // This is null if the layout holds no fragment with that id. In that case setAdapter,
        // setEmptyText and the other forwarders silently do nothing.
        gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridView);

        return v;
    }

    public void closeDrawer() {
        // Works only after onCreateView has set the drawer and list fields.
        drawerLayout.closeDrawer(categoriesList);
    }

    /**
     * The drawer lists the categories, one row each as the phone screen's spinner shows them.
     */
    public void setCategories(Cursor categories, AdapterView.OnItemClickListener listener) {
        // The cursor needs a "name" column, which is shown in text1. Flags 0 registers no content
        // observer, so changes to the data show up only when a new cursor is set.
        categoriesList.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                categories, new String[]{"name"}, new int[]{android.R.id.text1}, 0));
        categoriesList.setOnItemClickListener(listener);
    }

    public void stopRefreshing() {
    }

    public void showRefreshing() {
    }

    // Refreshes the adapter every 20 seconds while it is still alive
    static class UpdateProgressHandler extends Handler {
        /**
         * Holding the adapter weakly keeps the handler from keeping it alive. Once the adapter is
         * collected, the next message finds null and the loop ends.
         */
        private final WeakReference<BaseAdapter> adapterWeakReference;

        UpdateProgressHandler(BaseAdapter adapter) {
            this.adapterWeakReference = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseAdapter adapter = adapterWeakReference.get();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                // Reposts itself 20 s after each refresh. It stops only when the
                // adapter is gone or callbacks are removed.
                sendMessageDelayed(this.obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
            }
        }
    }

    public interface OnCategoriesListClick {
        /**
         * GridViewAndroidFragment calls this only with a non-null cursor that has rows, and it
         * closes that cursor after the call returns.
         */
        void onItemClick(@Nullable Cursor selectedRow);
    }

    @Override
    public void onPause() {
        if (presenterHelper != null)
            presenterHelper.onPause();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The presenter may still be null on the first resume if onViewBounded has not been called
        // yet.
        if (presenterHelper != null)
            presenterHelper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper writes its state before the superclass saves the fragment's state.
        if (presenterHelper != null)
            presenterHelper.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    public void setOnItemClickListener(OnCategoriesListClick listener) {
        if (gridViewFragment != null)
            gridViewFragment.setOnItemClickListener(listener);
    }

    public void stopProgramTimeProgressUpdate() {
        if (gridViewFragment != null)
            gridViewFragment.stopProgramTimeProgressUpdate();
    }

    public void startProgramTimeProgressUpdate() {
        if (gridViewFragment != null)
            gridViewFragment.startProgramTimeProgressUpdate();
    }

    public void setAdapter(ListAdapter adapter) {
        if (gridViewFragment != null)
            gridViewFragment.setAdapter(adapter);
    }

    public void setEmptyText(@StringRes int stringId) {
        if (gridViewFragment != null)
            gridViewFragment.setEmptyText(stringId);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // Stored for the next onResume, which gives it back to the helper.
        this.presenter = presenter;
    }

    public void setCategoryLabel(String value) {
        // The value must not be null. toUpperCase uses the default locale.
        categoriesLabel.setText(value.toUpperCase());
    }
}
