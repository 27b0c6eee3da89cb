/*
 * Connects the main activity to the common service module. On binding, it redraws whichever dialog
 * the module's current state names. On init, it either starts loading portal settings or passes
 * the logo URL from settings that are already loaded. Event-bus handlers open a channel's context
 * menu, log play starts and run the logout sequence. The module reports back through
 * onPortalSettingsUpdated and updateDialogs, so dialog state lives in the module, not in the
 * activity. Every access to the activity is guarded against view() returning null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.LogOutRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLogoutEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Класс-презентер для {@link ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity}
 */
public class MainActivityPresenter
        extends BasePresenter<ServiceModuleCommon, MainActivity>
        implements ServiceModuleCommon.Callback {

    /**
     * Used as the context for the settings load, the autoregistration flag and the logout request,
     * so none of them depends on an activity instance.
     */
    private final Application application;

    public MainActivityPresenter(Application application) {
        this.application = application;
    }

    @Override
    public void bindView(@NonNull MainActivity mainActivity) {
        super.bindView(mainActivity);
        // Re-applies the module's dialog state to the newly bound activity, so a dialog that was
        // showing before rebinding appears again.
        updateDialogs();
    }

    @Override
    protected void initView() {
        //Инициализация изображения лого портала
        // Если данные портала еще не были загружены
        //noinspection ConstantConditions
        Bundle portalSettings = AppVariables.getPortalSettings();
        // Null means no settings are held yet, so a load is started instead of drawing the logo;
        // onPortalSettingsUpdated calls initView again afterwards.
        if (portalSettings == null) {
            //Инициализировать данные настр. портала
            loadPortalSettings();
        } else {
            //Иначе инициализировать лого портала
            String logoUrl = portalSettings.getString("client_logo_url");
            //Если значение получено
            if (logoUrl != null && !"".equals(logoUrl)) {
                //получить изображение по url
                MainActivity activity = view();
                if (activity != null) {
                    activity.loadClientLogo(logoUrl);
                }
            }
        }
    }

    /**
     * Инициализация запроса и получения данных портала у сервера
     */
    public void loadPortalSettings() {
        // The loading dialog state is set before the request starts; with no module bound, the
        // load still runs but no dialog state is recorded.
        if (model != null) {
            model.updateDialogState(ServiceModuleCommon.DialogState.PORTAL_SETTINGS_LOADING);
        }
        AppUtils.loadPortalSettings(application);
    }

    @Subscribe
    public void onEvent(OnCallChannelContextMenuEvent event) {
        MainActivity activity = view();
        if (activity != null) {
            activity.showChannelContextMenu(event.getChannel());
        }
    }

    @Subscribe
    public void onEvent(OnPlayActionStartEvent event) {
        // Only records a debug entry with the channel id; playback itself is not touched here.
        SentryLogger.debugCapture("start play channel id " + event.getChannelId());
    }

    /**
     * Flags are set first, then the optional server request is sent, then dialogs are cleared and
     * the activity is switched to logged-out.
     */
    @Subscribe
    public void onEvent(RequestLogoutEvent event) {
        //Установить флаг вызова метода LogOut
        AppVariables.setLogoutCalledFlag(true);
        //Временно отключить автоматическую регистрацию
        AppUtils.setTemporarlyDisableAutoregistrationFlag(application, true);

        // The URL is read unconditionally but is used only when the event asks for an API logout.
        String logoutUrl = AppVariables.getLogoutUrl();

        if (event.isNeedApiLogoutRequest()) { //Если требуется запрос LogOut к API
            LogOutRequest request = new LogOutRequest(application);
            // The request runs on the shared app executor, so the local logout below does not wait
            // for the server's answer.
            request.executeOnExecutor(AppVariables.getAppExecutor(), logoutUrl);
        }

        //Скрыть диалоги
        if (model != null) {
            // Resetting to NONE keeps any pending dialog from being shown after logout.
            model.updateDialogState(ServiceModuleCommon.DialogState.NONE);
        }
        MainActivity activity = view();
        if (activity != null) {
            activity.setLoggedIn(false);
            activity.performLogout();
        }
    }

    /**
     * Callback
     */
    @Override
    public void onPortalSettingsUpdated() {
        //Инициализация изображения лого портала
        MainActivity activity = view();
        if (activity != null) {
            activity.applyPortalSettings();
        }
        // Runs after applyPortalSettings so that initView now finds settings and can load the
        // logo.
        initView();
    }

    @Override
    protected void unbindView() {
        super.unbindView();
    }

    @Override
    public void updateDialogs() {
        MainActivity activity = view();
        if (model != null && activity != null) {
            // Each state maps to one activity call; a state without a case here leaves the
            // activity's dialogs unchanged.
            switch (model.getDialogState()) {
                case NONE:
                    activity.hideDialogs();
                    break;
                case PORTAL_SETTINGS_NO_CONNECTION:
                    activity.showNoConnectionDialog();
                    break;
                case PORTAL_SETTINGS_LOADING:
                    activity.showPortalSettingsLoadingDialog();
                    break;
                case ACCOUNT_STATUS_OUTDATED:
                    activity.showAccountOutdatedDialog();
                    break;
                case ACCOUNT_STATUS_INACTIVE:
                    activity.showAccountInactiveDialog();
                    break;
                case CATEGORIZED_TV_CATEGORIES_LOAD_ERROR:
                    activity.showCategoriesLoadErrorDialog();
                    break;
                case POPUP_MESSAGE_RECEIVED:
                    final DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null) {
                        // Element 0 and element 1 of the stored message become the first two
                        // arguments of the popup dialog.
                        String[] lastPopUpMessage = dbHelper.getLastPopUpMessage();
                        //noinspection Convert2Lambda
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clicking deletes the shown message and resets the state to NONE,
                                // so the same popup is not requested again.
                                dbHelper.deleteLastPopUpMessage();
                                if (model != null) {
                                    model.updateDialogState(ServiceModuleCommon.DialogState.NONE);
                                }
                            }
                        };
                        activity.showPopUpMessageDialog(lastPopUpMessage[0], lastPopUpMessage[1], onClickListener);
                    }
                    break;
            }
        }
    }
}
