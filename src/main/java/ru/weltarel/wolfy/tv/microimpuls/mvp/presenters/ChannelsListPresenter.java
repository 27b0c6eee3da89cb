/*
 * Drives the channel list screen. It reads categories and channels from the local database, builds
 * cursor data sources for the selected category (or for all categories with section headers), and
 * hands them to the view with click listeners that post player and context-menu events on the bus.
 * selectedCategoryPosition is the shared state, saved and restored through a Bundle. Two Handlers
 * keep the screen fresh: one fires after the nearest programme ends to request a list update, the
 * other loops with the timeline event to refresh progress. Every view-facing step is skipped while
 * no view is attached.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.presenters;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsView;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateTimelineProgressEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class ChannelsListPresenter extends BasePresenter<ServiceModuleCommon, ChannelsView> {
    /**
     * Posts a single RequestUpdateChannelsListEvent shortly after the nearest programme ends; a
     * new handler replaces it on every reschedule.
     */
    private Handler channelsUpdateHandler = null;
    /**
     * Drives the progress refresh loop; null until the first category is shown, after which each
     * RequestUpdateTimelineProgressEvent re-arms it.
     */
    private Handler timelineHandler = null;
    /**
     * Spinner position of the chosen category, not a category id; getSelectedCategoryId maps it
     * through the database. Persisted by saveState and restoreState.
     */
    private int selectedCategoryPosition = 0;
    private Application application;

    public ChannelsListPresenter(Application application) {
        this.application = application;
    }

    /**
     * Converts a programme end time in seconds into the milliseconds left from now, corrected by
     * the app's timezone offset. Example with zero offset: end 1,000,060 s and now 1,000,000,000
     * ms gives 60,000 ms; an end in the past gives a negative value.
     */
    private long getMillisUntilProgramEnd(long programEndTime) {
        return programEndTime * 1000 - System.currentTimeMillis() + AppVariables.getTimezoneOffsetMilliseconds();
    }

    /**
     * Builds the all-channels source and fills sectionList as a side effect, mapping each
     * category's first row index to its title. It joins one subquery per category with UNION ALL
     * so channels stay grouped by category, while a separate count query advances the running
     * offset. Example: categories with 3 and 2 visible channels give sections {0: first, 3:
     * second} and a 5-row id query. Hidden channels are left out of both the ids and the counts so
     * the offsets line up.
     */
    private FasterBaseAdapter.FasterAdapterDataSource buildAllChannelsDataSource(@NonNull SparseArray<String> sectionList) {
        String unionQuery = "";
        String strOrder = getSortOrderClause();
        DBHelper db = DBHelper.getInstance();
        String groupOthersTitle = application.getString(R.string.channelsGroupOthersTitle);
        Cursor cur = null;
        int sectSize = 0;

        if (db != null) {
            cur = db.rawQuery("SELECT * FROM categories", new String[]{});
        }

        if (cur != null) {
            String catName;
            String catId;
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                Cursor channelsCur;

                catName = cur.getString(cur.getColumnIndex("name"));
                catId = String.valueOf(cur.getInt(cur.getColumnIndex("categoryId")));

                // Categories without a name are shown under the "others" title
                if ("".equals(catName)) {
                    catName = groupOthersTitle;
                }

                if (!"".equals(unionQuery)) {
                    unionQuery += " UNION ALL ";
                }
                // The ORDER BY clause sits inside each subquery, so sorting by name applies within
                // a category rather than across the whole list.
                unionQuery += "select _id from ( SELECT _id, channelName FROM channels WHERE categoryId = " + catId + " AND is_hidden != 1 " + strOrder + " ) ";
                channelsCur = db.rawQuery("SELECT count(*) FROM channels WHERE categoryId = ? AND is_hidden != 1 ", new String[]{catId});
                if (channelsCur != null) {
                    channelsCur.moveToFirst();

                    if (channelsCur.getCount() > 0) {
                        // The header is keyed by the offset before this category's count is added,
                        // so it points at the category's first row.
                        sectionList.append(sectSize, catName);
                        sectSize = sectSize + channelsCur.getInt(0);
                    }
                    channelsCur.close();
                    cur.moveToNext();
                }
            }
            cur.close();
        }

        // Copied into a final local so the anonymous source can capture it; the ids are queried
        // again on each getRowIds call, so later database changes appear on the next read.
        final String query = unionQuery;
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getChannelRowCursorById(id);
                } else {
                    // Without a database an empty single-column cursor is returned instead of
                    // null, so callers can still count and close it.
                    return new MatrixCursor(new String[]{"_id"});
                }
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.rawQuery(query, new String[]{});
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
    }

    /**
     * Rebinds the channel list for the new position right away; also called once directly from
     * showCategory.
     */
    private void onCategorySelected(int position) {
        SentryLogger.debugCapture("Spinner triggered position: " + position);
        selectedCategoryPosition = position;
        updateChannels();
    }

    /**
     * A catId of -1 selects the all-channels source with section headers; any other id gives a
     * single-category source and a null section list, which the list view shows without headers.
     */
    private void bindChannelsToView(int catId, ChannelsView view) {
        FasterBaseAdapter.FasterAdapterDataSource dataSource = null;
        SparseArray<String> sectionList = null;

        if (catId == -1) {
            sectionList = new SparseArray<>();
            dataSource = buildAllChannelsDataSource(sectionList);
        } else {
            dataSource = createCategoryDataSource(catId);
        }

        // An empty or missing source shows the empty text and detaches any previous adapter. The
        // row ids are read here only to count them.
        int rowCount = 0;
        if (dataSource != null) {
            Cursor rowIds = dataSource.getRowIds();
            rowCount = rowIds.getCount();
            rowIds.close();
        }
        if (rowCount > 0) {
            view.setAdapter(dataSource, sectionList);
        } else {
            view.setEmptyText(R.string.categoryIsEmpty);
            view.showEmptyView();
            view.setAdapter(null, null);
        }
    }

    /**
     * Used after database entries change: drops and rebinds the view's rows, then reschedules the
     * next update from the new nearest programme end.
     */
    private void refreshView(ChannelsView view) {
        view.resetContent();
        view.updateContent();
        scheduleChannelsUpdate();
    }

    /**
     * Rebuilds the category spinner and channel list when a model exists, and reschedules the
     * programme-end update even without a view.
     */
    private void refreshIfActive() {
        ChannelsView view = view();

        if (view != null) {
            view.resetContent();
        }

        if (model != null) {
            showSelectedCategory();
        }
        scheduleChannelsUpdate();
    }

    /**
     * Order matters: the adapter and position are set and the channels bound directly before the
     * selection listener is attached, so the first bind runs once through onCategorySelected and
     * later spinner changes go through the listener. Also restarts the timeline loop.
     */
    private void showCategory(int selectedCategoryPosition) {
        ChannelsView view = view();

        if (view != null) {
            view.setCategoriesAdapter(createCategoriesAdapter());
            scheduleTimelineUpdate();
            view.setCategoryPosition(selectedCategoryPosition);
            onCategorySelected(selectedCategoryPosition);
            view.setOnCategorySelectedListener(new ChannelsView.OnCategorySelectedListener() {
                @Override
                public void onCategorySelected(int position) {
                    ChannelsListPresenter.this.onCategorySelected(position);
                }
            });
        }
    }

    /**
     * Source for one category. The query is fixed from catId and the sort clause when the source
     * is created, so a changed sort preference needs a new source.
     */
    private FasterBaseAdapter.FasterAdapterDataSource createCategoryDataSource(int catId) {
        String strOrder = getSortOrderClause();
        final String query = "SELECT _id FROM channels WHERE categoryId = " + String.valueOf(catId) + " AND is_hidden != 1 " + strOrder;
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            // Set by getRowIds. Until getRowIds has run, getRowById returns null and only caches
            // the helper; bindChannelsToView calls getRowIds to count rows, which fills it first.
            private DBHelper dbHelper = null;

            @Override
            public Cursor getRowById(long id) {
                if (dbHelper != null) {
                    return dbHelper.getChannelRowCursorById(id);
                } else {
                    dbHelper = DBHelper.getInstance();
                    return null;
                }
            }

            @Override
            public Cursor getRowIds() {
                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.rawQuery(query, new String[]{});
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
    }

    private void showSelectedCategory() {
        showCategory(selectedCategoryPosition);
    }

    private void cancelChannelsUpdate() {
        if (channelsUpdateHandler != null) {
            channelsUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called when the data is not ACTIVE or the nearest programme has already ended; it only sets
     * the view's update delay to 0, unlike the 2000 ms set when the auto-update notification is
     * on.
     */
    private void clearChannels() {
        ChannelsView view = view();
        if (view != null) {
            view.setUpdateDelay(0);
        }
    }

    /**
     * Schedules one list update 10 s after the nearest programme ends, never sooner than 20 s from
     * now. Example: an end 5 s away gives 15,000 ms, raised to 20,000; an end 60 s away gives
     * 70,000. A negative end time (no database) leaves any pending update in place.
     */
    private void scheduleChannelsUpdate() {
        long timeUntilProgramEnd;
        long nearProgramEndTime = getNearCompletionTime();

        if (nearProgramEndTime >= 0) {
            cancelChannelsUpdate();

            // The old handler's messages are removed before a fresh handler is created on the
            // calling thread's Looper, so only one update is pending at a time.
            channelsUpdateHandler = new ChannelsUpdateHandler();

            timeUntilProgramEnd = (long) (getMillisUntilProgramEnd(nearProgramEndTime) + 10e3);

            if (timeUntilProgramEnd < 20000) {
                timeUntilProgramEnd = 20000;
            }

            channelsUpdateHandler.sendMessageDelayed(channelsUpdateHandler.obtainMessage(), timeUntilProgramEnd);
        }
    }

    /**
     * Starts the progress loop: TimelineHandler posts RequestUpdateTimelineProgressEvent, and its
     * subscriber here re-arms timelineHandler with the same period.
     */
    private void scheduleTimelineUpdate() {
        cancelTimelineUpdate();
        timelineHandler = new TimelineHandler();
        // post every 20 seconds
        timelineHandler.sendMessageDelayed(timelineHandler.obtainMessage(),
                AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
    }

    private void cancelTimelineUpdate() {
        if (timelineHandler != null) {
            timelineHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Spinner adapter over the categories table; ids and rows come from the current DBHelper on
     * each call, with empty cursors when there is none.
     */
    private CategoriesSpinnerAdapter createCategoriesAdapter() {
        // Create categories list adapter
        FasterBaseAdapter.FasterAdapterDataSource dataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowById(long id) {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getCategoryRowCursorById(id);
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    return dbHelper.getCategoryRowIdsCursor();
                } else {
                    return new MatrixCursor(new String[]{"_id"});
                }
            }
        };
        return new CategoriesSpinnerAdapter(application, dataSource);
    }

    /**
     * Maps the spinner position to a category id through the database; with no database it returns
     * -1, which bindChannelsToView treats as all channels.
     */
    private int getSelectedCategoryId() {
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            return dbHelper.getCategoryIdByPosition(selectedCategoryPosition);
        }
        return -1;
    }

    /**
     * Only the exact values ASC and DESC are appended to the query; any other stored value, or
     * none, gives an empty clause and unsorted results.
     */
    private String getSortOrderClause() {
        String strOrder = "";
        String catSort = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);

        catSort = prefs.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");

        if (catSort.equals("ASC") || catSort.equals("DESC")) {
            strOrder = " ORDER BY channelName " + catSort;
        }

        return strOrder;
    }

    /**
     * Reads the preference that decides whether incoming update requests set a 2000 ms update
     * delay on the view; false when unset.
     */
    private boolean isAutoUpdateNotificationEnabled() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
        Boolean bAutoUpdateNotification = false;

        if (prefs != null) {
            bAutoUpdateNotification = prefs.getBoolean(application.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
        }

        return bAutoUpdateNotification;
    }

    /**
     * Nearest programme end in Unix seconds from the database, or -1 when no database instance
     * exists.
     */
    private long getNearCompletionTime() {

        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            return dbHelper.getNearCompletionTimeOfProgramInUTS();
        } else {
            return -1;
        }
    }

    /**
     * Binds channels only while the model reports ACTIVE; in any other state the adapter is
     * detached. Listeners are set again on every call, replacing the previous ones.
     */
    public void updateChannels() {
        ChannelsView viewRef = view();
        if (viewRef != null && model != null) {
            if (model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
                int catId;

                catId = getSelectedCategoryId();
                bindChannelsToView(catId, viewRef);

                viewRef.setOnItemClickListener(new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow row) {
                        String playUrl = row.getUrl();
                        int channelId = row.getChannelId();
                        int parentControl = row.getParentControl();
                        String currentProgramName = row.getProgramTitle();
                        // Negative channel ids are ignored; otherwise playback is requested
                        // through the bus with the row's parent control value, id, URL and current
                        // programme title.
                        if (channelId >= 0) {
                            BusProvider.postDefault(new RequestStartPlayerEvent(parentControl, channelId, playUrl, currentProgramName));
                        }
                    }
                });

                viewRef.setOnItemLongClickListener(new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow row) {
                        // A long press requests the context menu for the channel through the bus,
                        // again only for non-negative ids.
                        int channelId = row.getChannelId();
                        if (channelId >= 0) {
                            BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelId));
                        }
                    }
                });
            } else {
                // Clear channels
                viewRef.setAdapter(null, null);
            }
        }
    }

    /**
     * Keeps the default 0 when there is no saved state; the restored position takes effect at the
     * next showCategory or updateChannels.
     */
    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedCategoryPosition = savedInstanceState.getInt("lastSelectedCategoryPosition", 0);
        }
    }

    public void saveState(Bundle saveBundle) {
        saveBundle.putInt("lastSelectedCategoryPosition", selectedCategoryPosition);
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops pending handler messages when the presenter is collected.
        cancelChannelsUpdate();
        cancelTimelineUpdate();
        super.finalize();
    }

    @Override
    protected void initView() {
        // With ACTIVE data the screen is rebuilt, and if the nearest programme has already ended
        // an update is requested at once instead of waiting for the handler.
        if (model != null && model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
            refreshIfActive();

            long nearProgramEndTime = getNearCompletionTime();
            if (getMillisUntilProgramEnd(nearProgramEndTime) <= 0) {
                clearChannels();
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        } else {
            clearChannels();
        }
    }

    @Subscribe
    public void onEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        refreshIfActive();
    }

    /**
     * Database entries changed: rows are re-read and the programme-end timer is rescheduled.
     */
    @Subscribe
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        ChannelsView view = view();
        if (view != null) {
            refreshView(view);
        }
    }

    /**
     * This class posts the same request from ChannelsUpdateHandler and initView; here it only sets
     * the view's update delay when the notification preference is on.
     */
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        boolean showAutoUpdateNotification = isAutoUpdateNotificationEnabled();
        ChannelsView viewRef = view();
        if (showAutoUpdateNotification && viewRef != null) {
            viewRef.setUpdateDelay(2000);
        }
    }

    /**
     * Runs on the main thread; re-arms the timeline loop before refreshing rows, so progress keeps
     * advancing while timelineHandler exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestUpdateTimelineProgressEvent event) {
        if (timelineHandler != null) {
            timelineHandler.sendMessageDelayed(timelineHandler.obtainMessage(),
                    AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
        }

        ChannelsView view = view();
        if (view != null) {
            view.updateContent();
        }
    }

    @Override
    protected void resetState() {
        super.resetState();
    }

    /**
     * Static, so a queued message holds no reference to the presenter; the bus subscribers above
     * do the actual work.
     */
    private static class ChannelsUpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateChannelsListEvent());
        }
    }

    private static class TimelineHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateTimelineProgressEvent());
        }
    }
}
