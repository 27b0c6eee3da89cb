package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.database.Cursor;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

/**
 * Categorized TV on large screens: the current category's name and its channels in a grid; a
 * click plays the channel.
 */
public class CategoriesPresenter extends BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment>
        implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {
    private final Application application;

    CategoriesPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        ProgramCategoriesViewFragment view = view();
        if (model == null || view == null) {
            return;
        }
        view.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
            @Override
            public void onItemClick(Cursor selectedRow) {
                if (selectedRow != null && selectedRow.moveToFirst()) {
                    ChannelRow channel = new ChannelRow(selectedRow);
                    BusProvider.postDefault(new RequestStartPlayerEvent(channel.getParentControl(),
                            channel.getChannelId(), channel.getUrl(), channel.getProgramTitle()));
                }
            }
        });
        if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE) {
            showChannels();
        } else if (model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
            onCategoriesListLoaded();
        } else {
            BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
        }
    }

    @Override
    public void onCategoriesListLoaded() {
        Cursor categories = DBHelper.getInstance(application).getSimpleCategorizedTvCategoriesListCursor();
        int position = model != null ? model.getCurrentCategoryPosition() : 0;
        if (categories.moveToPosition(position)) {
            int categoryId = categories.getInt(categories.getColumnIndex("categoryId"));
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, false));
        }
        categories.close();
    }

    @Override
    public void onChannelsListLoaded(int categoryId) {
        showChannels();
    }

    @Override
    public void onChannelsListLoadingStart(boolean showProgressDialog) {
        ProgramCategoriesViewFragment view = view();
        if (view != null) {
            view.showRefreshing();
        }
    }

    private void showChannels() {
        ProgramCategoriesViewFragment view = view();
        if (view == null) {
            return;
        }
        view.stopRefreshing();
        Cursor categories = DBHelper.getInstance(application).getSimpleCategorizedTvCategoriesListCursor();
        if (model != null && categories.moveToPosition(model.getCurrentCategoryPosition())) {
            view.setCategoryLabel(categories.getString(categories.getColumnIndex("name")));
        }
        categories.close();
        view.setEmptyText(R.string.categoryHasNotChannels);
        view.setAdapter(new AndroidGridViewAdapter(application, new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                return DBHelper.getInstance().rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?",
                        new String[]{Long.toString(id)});
            }

            @Override
            public Cursor getRowIds() {
                return DBHelper.getInstance().rawQuery(
                        "SELECT _id FROM programCategoryChannelList WHERE is_hidden != 1", null);
            }
        }, AppVariables.isSettingsChannelsIconsCacheEnabled()));
    }
}
