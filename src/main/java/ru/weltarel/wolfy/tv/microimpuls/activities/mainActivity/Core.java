/*
 * Coordinates loading of the categories and channels lists and checks that the local database
 * actually holds them. reloadContent runs on each connectivity change. It starts a full reload
 * unless the combined status from AppVariables is DATABASE_UPDATED, and otherwise refreshes the
 * stored IP address and verifies the database counts. Channels load when a
 * RequestLoadChannelsListEvent is received; that starts a LegacyChannelsListLoader, which reports
 * back through onChannelsDataLoaded. Category results are handled from
 * OnLoadedCategoriesListEvent. Each failure shows a connection-error dialog whose button retries
 * the failed load.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestLoadChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.LegacyChannelsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;

@Deprecated
public class Core implements IChannelsListLoadedListener {
    /**
     * Static, so the reference is shared by all instances; it holds the last loader started and is
     * set back to null when that loader reports.
     */
    private static LegacyChannelsListLoader channelsLoader;
    private final AppVariables appVariables;
    private final Context appContext;
    private Dialogs dialogs;

    public Core(Activity activity, AppVariables appVariables){
        // Only the application context is kept in a field; the activity itself goes only to
        // Dialogs.
        appContext = activity.getApplicationContext();
        this.appVariables = appVariables;
        initDialogs(activity);
    }

    private void reloadContent(){
        // Any status other than DATABASE_UPDATED triggers a full reload. The channels request is
        // posted sticky so a subscriber that registers later still receives it.
        if (appVariables.getListsLoadedStatus() != AppVariables.DATABASE_UPDATED){
            cancelChannelsLoad();
            AppVariables.setCurrentIpAddressAsLast();
            loadCategories();
            BusProvider.postStickyDefault(new RequestLoadChannelsListEvent());
        } else {
            // In the loaded case the stored address is replaced only when the current one differs.
            if (ipAddressChanged()) AppVariables.setCurrentIpAddressAsLast();
            if (appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED) verifyCachedContent();
        }
    }

    private void initDialogs(Activity activity){
        dialogs = new Dialogs(activity);
        // A set first-run flag is cleared both in memory and in preferences, so it is handled
        // only once.
        if (appVariables.isFirstRunFlag()) markFirstRunDone();
    }

    /**
     * The loader is cancelled with interruption allowed; when no load has been started, or the
     * last one has already reported, the field is null and nothing happens.
     */
    private void cancelChannelsLoad(){
        if (channelsLoader != null) {
            channelsLoader.cancel(true);
        }
    }

    private boolean ipAddressChanged(){
        // The current address is the receiver of equals, and it is compared with the address saved
        // by setCurrentIpAddressAsLast.
        return !Connectivity.getIPAddress(true).equals(AppVariables.getLastIpAddress());
    }

    private void markFirstRunDone() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        SharedPreferences.Editor editor = preferences.edit();

        // The in-memory flag and the stored preference are both set to false, so later launches
        // that read the preference see the first run as done.
        appVariables.setFirstRunFlag(false);
        editor.putBoolean(appContext.getString(R.string.firstRunSharedPrefs), false);
        editor.apply();
    }

    private void loadCategories(){
        String categoryListFetchUrl = AppVariables.getCategoriesListUrl();
        new CategoriesListLoader(appContext).executeOnExecutor(AppVariables.getAppExecutor(), categoryListFetchUrl, "GET");
    }

    private void verifyCachedContent(){
        verifyDatabaseContent();
    }

    /**
     * Categories are checked first. When both tables are empty, only the categories retry dialog
     * appears; the channels count is looked at only once categories exist.
     */
    private void verifyDatabaseContent(){
        DBHelper dbHelper = DBHelper.getInstance(appContext);
        if (dbHelper.getCategoriesCount() <= 0){
            appVariables.setCategoriesListLoaded(false);
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadCategories();
                }
            });
        } else if (dbHelper.getChannelsCount() <= 0){
            appVariables.setChannelsListLoaded(false);
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BusProvider.postDefault(new RequestLoadChannelsListEvent());
                }
            });
        }
    }

    public AppVariables getAppVariables() {
        return appVariables;
    }

    public Context getImpulsAppContext() {
        return appContext;
    }

    @Override
    public void onChannelsDataLoaded(boolean success) {
        // Cleared before anything else, so a later cancelChannelsLoad does not touch a loader that
        // has already finished.
        channelsLoader = null;
        appVariables.setChannelsListLoaded(success);
        if (success){
            // Once both lists are loaded, reloadContent records the address and verifies the
            // database. While categories are not loaded, only the categories are asked for again.
            if (appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED) reloadContent();
            else loadCategories();
        } else {
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    BusProvider.postDefault(new RequestLoadChannelsListEvent());
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadChannelsListEvent event){
        // Removing the sticky copy stops the same request from being delivered again when a
        // subscriber registers, so one post starts one load.
        EventBus.getDefault().removeStickyEvent(RequestLoadChannelsListEvent.class);
        String channelsListUrl = AppVariables.getChannelsListUrl();
        // The new loader replaces the static reference, and this instance becomes its listener for
        // onChannelsDataLoaded.
        channelsLoader = new LegacyChannelsListLoader(appContext, this);
        channelsLoader.executeOnExecutor(AppVariables.getAppExecutor(), channelsListUrl, "GET");
    }

    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(OnLoadedCategoriesListEvent event){
        boolean result = event.isLoaded();
        appVariables.setCategoriesListLoaded(result);
        if (result){
            // Verification waits until the combined status is DATABASE_UPDATED.
            if (appVariables.getListsLoadedStatus() == AppVariables.DATABASE_UPDATED){
                verifyCachedContent();
            }
        } else {
            dialogs.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loadCategories();
                }
            });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ConnectivityStatusChangeEvent event){
        // The event's contents are not read; every connectivity change runs the same
        // reload-or-verify check.
        reloadContent();
    }
}
