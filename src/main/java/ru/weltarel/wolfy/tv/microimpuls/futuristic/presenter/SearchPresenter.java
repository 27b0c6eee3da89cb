/*
 * Backs SearchViewFragment. setSearchQuery stops any running search, records the query in the
 * database history, refreshes the history list and then runs a SearchTask on the app executor. The
 * task queries matching visible channels in the background and, on the main thread, hands the grid
 * an adapter that reuses that first cursor. The searchTask field links these calls: it is set to
 * null when the task delivers its result or is cancelled.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Searches the visible channels by name off the main thread and keeps every query in the history.
 * A new query or a cancel stops the search still running.
 */
public class SearchPresenter extends BasePresenter<ServiceModuleCommon, SearchViewFragment> {
    /**
     * Matches anywhere in the name: query "news" is bound as "%news%", so a % or _ the user types
     * also acts as a LIKE wildcard. Results are ordered by name.
     */
    private static final String SEARCH_QUERY =
            "SELECT _id FROM channels WHERE channelName LIKE ? AND is_hidden != 1 ORDER BY channelName";

    private final Application application;
    private SearchTask searchTask;

    SearchPresenter(Application application) {
        this.application = application;
    }

    @Override
    protected void initView() {
        SearchViewFragment view = view();
        if (view != null) {
            view.setHistoryAdapter(new HistoryAdapter(application));
        }
    }

    public void setSearchQuery(String query) {
        // Cancelled first, so an older search cannot deliver its rows after this one starts.
        onSearchCancelled();
        DBHelper dbHelper = DBHelper.getInstance(application);
        dbHelper.addSearchMessage(query);
        SearchViewFragment view = view();
        if (view != null) {
            view.updateHistoryListView();
        }
        searchTask = new SearchTask(query);
        searchTask.executeOnExecutor(AppVariables.getAppExecutor());
    }

    public void onSearchCancelled() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
    }

    private static Cursor channelsByName(String query) {
        return DBHelper.getInstance().rawQuery(SEARCH_QUERY, new String[]{"%" + query + "%"});
    }

    private class SearchTask extends AsyncTask<Void, Void, Cursor> {
        private final String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            Cursor found = channelsByName(query);
            // getCount makes the cursor run its query and fill here, off the main thread, rather
            // than on first use by the adapter.
            found.getCount();
            return found;
        }

        @Override
        protected void onCancelled(Cursor found) {
            // AsyncTask calls this instead of onPostExecute after a cancel, so the cursor the
            // background made is closed here.
            if (found != null) {
                found.close();
            }
        }

        @Override
        protected void onPostExecute(final Cursor found) {
            // Cleared so a later cancel does not touch a finished task.
            searchTask = null;
            SearchViewFragment view = view();
            if (view == null) {
                // No view to show it: the cursor is closed instead of leaked.
                found.close();
                return;
            }
            view.setChannelsAdapter(new AndroidGridViewAdapter(application, new FasterBaseAdapter.FasterAdapterDataSource() {
                private Cursor firstIds = found;

                @Override
                public Cursor getRowById(long id) {
                    return DBHelper.getInstance().getChannelRowCursorById(id);
                }

                @Override
                public Cursor getRowIds() {
                    // The first call takes the cursor already found; any later call, such as a
                    // reload, runs the search again.
                    Cursor ids = firstIds != null ? firstIds : channelsByName(query);
                    firstIds = null;
                    return ids;
                }
            }, AppVariables.isSettingsChannelsIconsCacheEnabled()));
        }
    }

    /**
     * The search history, one query a row; an item is the row's cursor with its searchKeyText.
     */
    private static class HistoryAdapter extends FasterBaseAdapter {
        HistoryAdapter(Context context) {
            super(context, new FasterAdapterDataSource() {
                @Override
                public Cursor getRowById(long id) {
                    return DBHelper.getInstance().getSearchRowCursorById(id);
                }

                @Override
                public Cursor getRowIds() {
                    // Highest id first, so with growing ids the newest query is at the top.
                    return DBHelper.getInstance().rawQuery("SELECT " + DBHelper.SEARCH_KEY_ID + " FROM "
                            + DBHelper.SEARCH_TABLE_NAME + " ORDER BY " + DBHelper.SEARCH_KEY_ID + " DESC", null);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }

        /**
         * The row cursor must hold the SEARCH_KEY_TEXT column, and the view is the TextView of
         * simple_list_item_1.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ((TextView) view).setText(cursor.getString(cursor.getColumnIndex(DBHelper.SEARCH_KEY_TEXT)));
        }
    }
}
