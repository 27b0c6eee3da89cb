/*
 * Runs the two-step load behind the categorized TV screen from bus events. A categories request
 * starts the category loader, and its loaded event moves the state to loaded or error. A channel
 * request then starts a loader for the category id it carries. The state field records how far
 * that sequence has got, and the callback, when one is set, hears of each completed step. The
 * chosen category position is only stored here for screens to read back.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategorizedTvCategoriesLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategorizedTvChannelsLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Categorized TV: loads the program categories, then the channels of the chosen one, and keeps the
 * chosen position across screens.
 */
public class ServiceModuleCategorizedTv
        extends ServiceModule<ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback> {

    /**
     * Steps of the load in order; ERROR is set by a failed category or channel load and is left
     * only by the next request.
     */
    public enum State {
        INIT, CATEGORIES_LIST_LOADING, CATEGORIES_LIST_LOADED, CHANNELS_LIST_LOADING, ACTIVE, ERROR
    }

    public interface ServiceModuleCategorizedTvCallback {
        void onCategoriesListLoaded();

        void onChannelsListLoaded(int categoryId);

        void onChannelsListLoadingStart(boolean showProgressDialog);
    }

    /**
     * Zero until a screen sets it; nothing in this class checks it against the number of loaded
     * categories.
     */
    private State state = State.INIT;
    private int currentCategoryPosition = 0;

    public ServiceModuleCategorizedTv(TvService service) {
        super(service);
    }

    public State getState() {
        return state;
    }

    public int getCurrentCategoryPosition() {
        return currentCategoryPosition;
    }

    public void setCurrentCategoryPosition(int currentCategoryPosition) {
        this.currentCategoryPosition = currentCategoryPosition;
    }

    /**
     * Runs on the main thread whatever thread posted the request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadCategorizedTvCategoriesEvent event) {
        state = State.CATEGORIES_LIST_LOADING;
        new CategorizedTvCategoriesLoader(service.getApplicationContext())
                .executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getProgramCategoryListUrl());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedCategorizedTvCategoriesEvent event) {
        // Only a successful load reaches the callback; a failure just leaves ERROR for getState.
        state = event.getCategorizedCategoriesListLoaded() ? State.CATEGORIES_LIST_LOADED : State.ERROR;
        if (callback != null && state == State.CATEGORIES_LIST_LOADED) {
            callback.onCategoriesListLoaded();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final RequestLoadCategorizedTvChannelCategoryEvent event) {
        // Reported before the loader starts, so the screen can show progress, with a dialog only
        // when the event asks for one.
        state = State.CHANNELS_LIST_LOADING;
        if (callback != null) {
            callback.onChannelsListLoadingStart(event.isDisplayUpdateNotification());
        }
        new CategorizedTvChannelsLoader(service.getApplicationContext(), event.getCategoryId(),
                new IChannelsListLoadedListener() {
                    @Override
                    public void onChannelsDataLoaded(boolean loaded) {
                        // Unlike the category step, the callback hears of both outcomes, with the
                        // id the request named; it must call getState to tell success from
                        // failure.
                        state = loaded ? State.ACTIVE : State.ERROR;
                        if (callback != null) {
                            callback.onChannelsListLoaded(event.getCategoryId());
                        }
                    }
                }).executeOnExecutor(AppVariables.getAppExecutor(), AppVariables.getProgramCategoryChannelsListUrl());
    }
}
