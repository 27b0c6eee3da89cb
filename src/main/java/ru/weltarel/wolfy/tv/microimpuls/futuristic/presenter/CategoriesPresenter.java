/*
 * Drives ProgramCategoriesViewFragment from the categorized TV service module. initView wires the
 * grid click and then chooses by the module's state: when it is ACTIVE the categories and channels
 * are shown at once, after the categories list has loaded the channels of the current category are
 * requested, and otherwise the categories list itself is requested over the event bus. The module
 * then calls onChannelsListLoadingStart and onChannelsListLoaded, which redraw the view.
 * Categories are read from the database's categories cursor by position, and the module holds the
 * current position.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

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
 * click plays the channel. The drawer's list of categories chooses the category.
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
        // Without both the module and the view nothing is wired or requested.
        if (model == null || view == null) {
            return;
        }
        view.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
            @Override
            public void onItemClick(Cursor selectedRow) {
                // The clicked row arrives as a cursor; an empty or null one plays nothing.
                if (selectedRow != null && selectedRow.moveToFirst()) {
                    ChannelRow channel = new ChannelRow(selectedRow);
                    BusProvider.postDefault(new RequestStartPlayerEvent(channel.getParentControl(),
                            channel.getChannelId(), channel.getUrl(), channel.getProgramTitle()));
                }
            }
        });
        if (model.getState() == ServiceModuleCategorizedTv.State.ACTIVE) {
            showCategories();
            showChannels();
        } else if (model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
            onCategoriesListLoaded();
        } else {
            // Posted when the module is in neither state, so loading starts from the categories
            // list.
            BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
        }
    }

    @Override
    public void onCategoriesListLoaded() {
        showCategories();
        Cursor categories = DBHelper.getInstance(application).getSimpleCategorizedTvCategoriesListCursor();
        // Requests the remembered category, or the first one when no module is set, without an
        // update notice since the user chose nothing.
        requestChannels(categories, model != null ? model.getCurrentCategoryPosition() : 0, false);
        // The cursor is only needed for the synchronous lookup in requestChannels, so it can be
        // closed here.
        categories.close();
    }

    private static void requestChannels(Cursor categories, int position, boolean displayUpdateNotification) {
        // A position outside the cursor, for example 5 with three categories, posts no request.
        if (categories.moveToPosition(position)) {
            int categoryId = categories.getInt(categories.getColumnIndex("categoryId"));
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, displayUpdateNotification));
        }
    }

    /**
     * A pick in the drawer does what the phone screen's spinner does: the module keeps the
     * position and that category's channels are requested.
     */
    private void showCategories() {
        ProgramCategoriesViewFragment view = view();
        if (view == null) {
            return;
        }
        // Not closed here: the click listener below reads it on every later pick.
        final Cursor categories = DBHelper.getInstance(application).getSimpleCategorizedTvCategoriesListCursor();
        view.setCategories(categories, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                if (model != null) {
                    model.setCurrentCategoryPosition(position);
                }
                // true: a pick in the drawer asks for the update notice.
                requestChannels(categories, position, true);
                ProgramCategoriesViewFragment view = view();
                if (view != null) {
                    view.closeDrawer();
                }
            }
        });
    }

    @Override
    public void onChannelsListLoaded(int categoryId) {
        // Whatever category id arrives, the label and grid follow the module's current position.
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
        // Loading has ended whenever this runs, from initView or onChannelsListLoaded.
        view.stopRefreshing();
        Cursor categories = DBHelper.getInstance(application).getSimpleCategorizedTvCategoriesListCursor();
        // The label is set only when the module exists and its position is a row of the cursor.
        if (model != null && categories.moveToPosition(model.getCurrentCategoryPosition())) {
            view.setCategoryLabel(categories.getString(categories.getColumnIndex("name")));
        }
        categories.close();
        // The grid takes the ids of rows of programCategoryChannelList whose is_hidden is not 1
        // and fetches each full row by _id; the icon cache follows the app setting.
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
        // After the adapter, which shows the loading text until then.
        view.setEmptyText(R.string.categoryHasNotChannels);
    }
}
