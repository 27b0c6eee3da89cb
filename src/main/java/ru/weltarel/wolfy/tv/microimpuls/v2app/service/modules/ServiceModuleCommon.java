/*
 * Tracks the logged-in session behind the main screen through bus events. A login starts the
 * category and channel loads together, along with the account check. Each list's loaded event
 * feeds one gate, which sets the state to ACTIVE once both lists succeed, or to ERROR with a
 * no-connection dialog on the first failure. Portal settings and account status answers are taken
 * only while logged in; they become a single dialog state that the callback is told to redraw. A
 * good settings answer restarts lists left in ERROR, and a logout clears the login flag and state
 * so late results are ignored.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.concurrent.ExecutorService;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListUpdateLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.ChannelsListRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * The logged-in session of the main screen: loads categories and channels after login, keeps the
 * account check running and turns the portal and account answers into dialog states.
 */
public class ServiceModuleCommon extends ServiceModule<ServiceModuleCommon.Callback>
        implements IChannelsListLoadedListener {

    public enum State {
        INIT, LOADING, ACTIVE, ERROR
    }

    /**
     * Only one dialog is held; each new one replaces the last.
     */
    public enum DialogState {
        NONE,
        PORTAL_SETTINGS_NO_CONNECTION,
        PORTAL_SETTINGS_LOADING,
        ACCOUNT_STATUS_OUTDATED,
        ACCOUNT_STATUS_INACTIVE,
        CATEGORIZED_TV_CATEGORIES_LOAD_ERROR,
        POPUP_MESSAGE_RECEIVED
    }

    public interface Callback {
        void onPortalSettingsUpdated();

        void updateDialogs();
    }

    private State state = State.INIT;
    private DialogState dialogState = DialogState.NONE;
    /**
     * Guards the settings, status and reload events so none of them acts before login or after
     * logout.
     */
    private boolean loggedIn = false;
    /**
     * Reset to false at each load, so a success from an earlier load can't count toward the
     * current one.
     */
    private boolean categoriesLoaded;
    private boolean channelsLoaded;

    public ServiceModuleCommon(TvService service) {
        super(service);
    }

    public State getChannelsAndCategoriesStatus() {
        return state;
    }

    public DialogState getDialogState() {
        return dialogState;
    }

    /**
     * The callback is told even when the state is unchanged, so a repeated answer redraws the same
     * dialog.
     */
    public void updateDialogState(DialogState dialogState) {
        this.dialogState = dialogState;
        if (callback != null) {
            callback.updateDialogs();
        }
    }

    private void loadChannelsAndCategories() {
        state = State.LOADING;
        categoriesLoaded = false;
        channelsLoaded = false;
        // Both loads share the app executor and are started side by side; neither waits for the
        // other.
        ExecutorService executor = AppVariables.getAppExecutor();
        new CategoriesListLoader(service.getApplicationContext())
                .executeOnExecutor(executor, AppVariables.getCategoriesListUrl());
        new ChannelsListRequest(service.getApplicationContext())
                .executeOnExecutor(executor, AppVariables.getChannelsListUrl());
    }

    private void onListLoaded(boolean success) {
        // Drops a result once the load has ended either way: after ERROR, a later success of the
        // other list is ignored, and after logout (INIT) all results are.
        if (state != State.LOADING) {
            return;
        }
        if (!success) {
            state = State.ERROR;
            updateDialogState(DialogState.PORTAL_SETTINGS_NO_CONNECTION);
        } else if (categoriesLoaded && channelsLoaded) {
            state = State.ACTIVE;
            BusProvider.postDefault(new OnChannelsAndCategoriesListStateSetsActiveEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnHandledLoginCompleteEvent event) {
        // Set before loading so the settings and status answers this login brings are not dropped.
        loggedIn = true;
        loadChannelsAndCategories();
        AppUtils.startAccountCheckFunctionImmediately(service);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLogoutEvent event) {
        loggedIn = false;
        // INIT makes onListLoaded ignore the results of loads still running.
        state = State.INIT;
        AppUtils.stopAccountCheckFunction();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedCategoriesListEvent event) {
        categoriesLoaded = event.isLoaded();
        onListLoaded(event.isLoaded());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListLoadedEvent event) {
        channelsLoaded = event.isLoaded();
        onListLoaded(event.isLoaded());
    }

    /**
     * Settings loaded while logged in are stored and shown; a failed load leaves the retry dialog,
     * and a successful one also retries lists that failed to load.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedPortalSettingsEvent event) {
        if (!loggedIn) {
            return;
        }
        if (event.getPortalSettingsErrorCode() == 0) {
            AppVariables.setPortalSettings(event.getPortalSettingsBundle());
            updateDialogState(DialogState.NONE);
            if (callback != null) {
                callback.onPortalSettingsUpdated();
            }
            // Restarts only lists left in ERROR; a load in progress or an active state is left
            // alone.
            if (state == State.ERROR) {
                loadChannelsAndCategories();
            }
        } else {
            updateDialogState(DialogState.PORTAL_SETTINGS_NO_CONNECTION);
        }
    }

    /**
     * Status 0 is an active account, 1 an inactive one, any other code an outdated one; a waiting
     * message is shown over an active account.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountStatusReceivedEvent event) {
        // Negative statuses are ignored, leaving the current dialog as it is.
        if (!loggedIn || event.getStatus() < 0) {
            return;
        }
        if (event.getStatus() == 1) {
            updateDialogState(DialogState.ACCOUNT_STATUS_INACTIVE);
        } else if (event.getStatus() > 1) {
            updateDialogState(DialogState.ACCOUNT_STATUS_OUTDATED);
        } else if (event.hasMessage()) {
            updateDialogState(DialogState.POPUP_MESSAGE_RECEIVED);
        } else if (dialogState == DialogState.ACCOUNT_STATUS_INACTIVE
                || dialogState == DialogState.ACCOUNT_STATUS_OUTDATED) {
            updateDialogState(DialogState.NONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestUpdateChannelsListEvent event) {
        // Refreshes only an active list; the result comes back through onChannelsDataLoaded, with
        // this module as the listener.
        if (state == State.ACTIVE) {
            new ChannelsListUpdateLoader(service.getApplicationContext(), this)
                    .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getChannelsListUrl());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestInvalidateDatabaseAndReloadChannelsList event) {
        // Skipped while a load runs, so a second load is not started on top of it.
        if (loggedIn && state != State.LOADING) {
            DBHelper.getInstance(service).clearChannelsTable();
            loadChannelsAndCategories();
        }
    }

    @Override
    public void onChannelsDataLoaded(boolean loaded) {
        // A failed refresh is silent: no event and no state change.
        if (loaded) {
            BusProvider.postDefault(new OnChannelsListDatabaseEntriesUpdatedEvent());
        }
    }
}
