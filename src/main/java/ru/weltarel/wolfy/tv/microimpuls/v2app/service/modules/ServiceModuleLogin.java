/*
 * Runs the login screen's state for the TV service. Public calls start network work (portal
 * settings, child-client list, login, autoregistration) on the app executor, and the results
 * arrive as EventBus events handled on the main thread. Those handlers turn each result into a
 * Status or a DialogType and report it through the callback. The loginInProgress flag spans each
 * request: startLoading sets it, and every onEvent handler clears it through finishLoading before
 * changing state. While it is set, getStatus reports LOADING and setStatus drops changes. Logo
 * text and URL from the portal settings are cached in default SharedPreferences.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.RegisterLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.PortalClientsListTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.network.LoginRequest;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ServiceModuleLogin extends ServiceModule<ServiceModuleLogin.ServiceModuleLoginCallback> {

    private final SharedPreferences preferences;
    private DialogType dialogType = DialogType.NONE;
    private Status status = Status.INIT;
    /**
     * True from startLoading until the next handled result event. While true, setStatus only logs
     * a warning, so handlers must call finishLoading before they set a status.
     */
    private boolean loginInProgress = false;

    /**
     * Null until an OnChildClientsListLoadedEvent arrives, then replaced by each such event, even
     * with a null or empty map.
     */
    private LinkedHashMap<Integer, String> childClients = null;

    public ServiceModuleLogin(TvService service) {
        super(service);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(service);
    }

    /**
     * The message key is prefixed with the package name and the URL key is not; getLogoMessage and
     * getLogoUrl read with the same two keys.
     */
    private void saveLogoInfo(String messageText, String logoUrl) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(service.getPackageName() + service.getString(R.string.preferenceKeyLoginMessageText), messageText);
        editor.putString(service.getString(R.string.preferenceKeyLoginLogoUrl), logoUrl);
        editor.apply();
    }

    /**
     * Any dialog other than NONE forces the DIALOG status. Setting NONE leaves the status as it
     * is. Because setStatus is blocked during loading, a dialog set then changes dialogType but
     * not the status.
     */
    private void setDialogType(DialogType dialogType) {
        this.dialogType = dialogType;
        if (!dialogType.equals(DialogType.NONE)) {
            setStatus(Status.DIALOG);
        }
    }

    /**
     * Fires the callback only on a real change, so repeating the current status is silent.
     */
    private void setStatus(Status status) {
        if (loginInProgress) {
            SentryLogger.captureException(new IllegalStateException("Attempt to change login model status during login"), SentryLogger.ErrorLevel.WARNING);
        } else if (!this.status.equals(status)) {
            this.status = status;
            if (callback != null) {
                callback.onModelStatusUpdated(this, status);
            }
        }
    }

    /**
     * Reports LOADING through the callback without storing it in status. Once finishLoading clears
     * the flag, getStatus returns the stored status again. A second call before finishLoading
     * throws, so loadPortalSettings checks the flag first.
     */
    private void startLoading() {
        if (loginInProgress) {
            throw new IllegalStateException("login loading already in process");
        }
        loginInProgress = true;
        if (callback != null) {
            callback.onModelStatusUpdated(this, Status.LOADING);
        }
    }

    private void finishLoading() {
        loginInProgress = false;
    }

    /**
     * Called from the portal-settings handler after finishLoading, and from the child-client
     * dialog retry. The result comes back as OnChildClientsListLoadedEvent.
     */
    private void loadChildClients() {
        if (!Connectivity.isConnected(service)) {
            setDialogType(DialogType.NETWORK_UNREACHABLE);
            return;
        }
        startLoading();
        ExecutorService executor = AppVariables.getAppExecutor();
        PortalClientsListTask childClientsLoader = new PortalClientsListTask(service.getApplicationContext());
        childClientsLoader.executeOnExecutor(executor, AppVariables.getPortalClientsListUrl());
    }

    /**
     * Saves and notifies only when the text or the URL differs from the cached value. A missing
     * login_text is compared and stored as null.
     */
    private void applyLogoSettings() {
        Bundle portalSettings = AppVariables.getPortalSettings();
        if (portalSettings != null) {
            String loginMessage = portalSettings.getString("login_text");
            String logoUrl = portalSettings.getString("client_logo_login_url", "");
            if (!TextUtils.equals(getLogoUrl(), logoUrl) || !TextUtils.equals(getLogoMessage(), loginMessage)) {
                saveLogoInfo(loginMessage, logoUrl);
                if (callback != null) {
                    callback.onLogoInfoChanged(loginMessage, logoUrl);
                }
            }
        }
    }

    @Nullable
    public LinkedHashMap<Integer, String> getChildClients() {
        // A missing or empty list is only reported to Sentry; the same null or empty map is still
        // returned to the caller.
        if (childClients == null || childClients.size() <= 0) {
            SentryLogger.captureException(new IllegalArgumentException("Trying to get not loaded childClients"));
        }
        return childClients;
    }

    public DialogType getDialogType() {
        return dialogType;
    }

    @Nullable
    public String getLogoMessage() {
        return preferences.getString(service.getPackageName() + service.getString(R.string.preferenceKeyLoginMessageText), null);
    }

    @Nullable
    public String getLogoUrl() {
        return preferences.getString(service.getString(R.string.preferenceKeyLoginLogoUrl), null);
    }

    public Status getStatus() {
        if (loginInProgress) {
            return Status.LOADING;
        } else {
            return status;
        }
    }

    public boolean isPortalSettingsLoaded() {
        return AppVariables.getPortalSettings() != null;
    }

    /**
     * The offline check runs before the in-progress check, so going offline mid-load still raises
     * the dialog. Cached settings skip the network and go straight to SETTINGS_LOADED.
     */
    public void loadPortalSettings() {
        if (!Connectivity.isConnected(service)) {
            setDialogType(DialogType.NETWORK_UNREACHABLE);
            return;
        }
        if (loginInProgress) {
            return;
        }
        if (AppVariables.getPortalSettings() != null) {
            setStatus(Status.SETTINGS_LOADED);
        } else {
            startLoading();
            AppUtils.loadPortalSettings(service);
        }
    }

    public void loginLoad(String login, String password) {
        if (AppVariables.isLogoutCalled()) {
            return;
        }

        if (!Connectivity.isConnected(service)) {
            setDialogType(DialogType.NETWORK_UNREACHABLE);
            return;
        }

        BusProvider.registerIfNotExists(this);
        startLoading();

        String url = AppVariables.getLoginUrl(false);
        ExecutorService executor = AppVariables.getAppExecutor();
        LoginRequest loginLoader = new LoginRequest(service.getApplicationContext(), login, password);
        loginLoader.executeOnExecutor(executor, url);
    }

    public void onDialogFinished() {
        // Cleared before the switch, so a dialog that a case raises again (a retry while
        // offline) stays; each case sees the dialog that was actually shown.
        DialogType shownDialogType = dialogType;
        dialogType = DialogType.NONE;
        switch (shownDialogType) {
            case NO_CONNECTION:   //deprecated
                break;

            case NONE:
                setStatus(Status.INIT);
                break;

            case NETWORK_UNREACHABLE:
                setStatus(Status.INIT);
                break;

            // resetStatus writes INIT directly, with no callback, unlike the setStatus(INIT) used
            // by the other cases.
            case DEVICE_NOT_SUPPORTED:
                resetStatus();
                break;

            case CHILD_CLIENTS_GETTING_ERROR:
                // Retries the child-client request, which puts the module back into loading. The
                // status leaves DIALOG, so that a second failure shows the dialog again.
                resetStatus();
                loadChildClients();
                break;

            case LOAD_PORTAL_SETTINGS:   //deprecated
                break;
            case LOGIN:   //deprecated
                break;

            case IMPULS_TV_ALERT:
                setStatus(Status.INIT);
                break;

            default:
                setStatus(Status.INIT);
                break;
        }

    }

    /**
     * Success needs status 0 plus a non-empty message and details; those two are handed to the
     * callback as login and password. The server's status text is shown in both outcomes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnRegisterResponseEvent event) {
        finishLoading();
        int status = event.getStatus();
        String serverMessage = event.getServerMessage();
        String serverDetails = event.getServerDetails();
        if ((status != 0) || (TextUtils.isEmpty(serverMessage)) || (TextUtils.isEmpty(serverDetails))) {
            setStatus(Status.WAIT_FOR_INPUT);
        } else {
            if (callback != null) {
                callback.onLoginPasswordReceived(serverMessage, serverDetails);
            }
            setStatus(Status.SETTINGS_LOADED);
        }
        if (callback != null) {
            callback.infoMessageLongShowing(event.getStatusText(service));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChildClientsListLoadedEvent e) {
        finishLoading();
        childClients = e.getChildClients();
        if (childClients == null || childClients.size() <= 0) {
            setDialogType(DialogType.CHILD_CLIENTS_GETTING_ERROR);
        } else {
            setStatus(Status.CHILD_CLIENTS_LOADED);
        }
    }

    /**
     * The order of checks keeps a two-step fallback for positive error codes. Example: a first
     * failure from INIT moves to READY_TO_AUTOLOGIN. A second failure, while READY_TO_AUTOLOGIN,
     * shows the error text and moves to WAIT_FOR_INPUT. A negative code is treated as a network
     * problem. getStatus reads the stored status here, because finishLoading already ran.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedLoginEvent event) {
        finishLoading();
        if (event.getLoginErrorCode() == 0) {
            AppVariables.setLogoutCalledFlag(false);
            setStatus(Status.LOGIN_SUCCESS);
        } else if (event.getLoginErrorCode() < 0) {
            setDialogType(DialogType.NETWORK_UNREACHABLE);
        } else if (Status.READY_TO_AUTOLOGIN.equals(getStatus())) {
            if (service != null) {
                String errorText = event.getLoginErrorText(service);
                if (callback != null) {
                    callback.infoMessageLongShowing(errorText);
                }

            }
            setStatus(Status.WAIT_FOR_INPUT);
        } else {
            setStatus(Status.READY_TO_AUTOLOGIN);
        }
    }

    /**
     * Code 0 stores the bundle, applies logo settings, and either chains into a child-client load
     * (a new loading phase) or ends at SETTINGS_LOADED. Codes 1 and 2 drop any stored settings, so
     * a later loadPortalSettings fetches again. Any other code raises the network dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnLoadedPortalSettingsEvent e) {
        finishLoading();
        switch (e.getPortalSettingsErrorCode()) {
            case 0:
                Bundle portalSettingsBundle = e.getPortalSettingsBundle();
                int hasChildClients = portalSettingsBundle.getInt("has_child_clients", 0);
                AppVariables.setPortalSettings(portalSettingsBundle);
                applyLogoSettings();
                if (hasChildClients > 0) {
                    loadChildClients();
                } else if (service != null) {
                    setStatus(Status.SETTINGS_LOADED);
                }
                break;
            case 1:
            case 2:
                AppVariables.removePortalSettings();
                setDialogType(DialogType.DEVICE_NOT_SUPPORTED);
                break;
            default:
                setDialogType(DialogType.NETWORK_UNREACHABLE);
                break;
        }
    }

    /**
     * Like loginLoad, there is no in-progress check, so calling this during another load throws in
     * startLoading. The result is handled by the OnRegisterResponseEvent subscriber.
     */
    public void performAutoregistration() {
        if (!Connectivity.isConnected(service)) {
            setDialogType(DialogType.NETWORK_UNREACHABLE);
            return;
        }


        startLoading();

        String url = AppVariables.getAccountRegisterUrl();
        ExecutorService executor = AppVariables.getAppExecutor();
        RegisterLoader registerLoader = new RegisterLoader(service.getApplicationContext(), (byte) 0, null);
        registerLoader.executeOnExecutor(executor, url);
    }

    /**
     * Bypasses setStatus, so no callback fires and the loading guard is skipped. Listeners are not
     * told about this reset.
     */
    public void resetStatus() {
        status = Status.INIT;
    }

    /**
     * Blocked, with only a warning logged, if a load is running.
     */
    public void skipAutologin() {
        setStatus(Status.WAIT_FOR_INPUT);
    }

    /**
     * Moves to READY_TO_AUTOLOGIN. A later positive login error then takes the second branch of
     * the login handler and ends in WAIT_FOR_INPUT.
     */
    public void skipIpAuthorisation() {
        setStatus(Status.READY_TO_AUTOLOGIN);
    }

    public interface ServiceModuleLoginCallback {

        @Deprecated
        void onDialogStatusUpdated();

        void onModelStatusUpdated(@NonNull ServiceModuleLogin model, Status status);

        void onLoginPasswordReceived(String login, String password);

        void infoMessage(String message);

        void infoMessageLongShowing(String message);

        void onLogoInfoChanged(String messageText, String logoUrl);
    }


    public enum DialogType {
        NONE,
        @Deprecated
        LOGIN,   //deprecated
        @Deprecated
        NO_CONNECTION,   //deprecated
        NETWORK_UNREACHABLE,
        DEVICE_NOT_SUPPORTED,
        @Deprecated
        LOAD_PORTAL_SETTINGS,   //deprecated
        CHILD_CLIENTS_GETTING_ERROR,
        IMPULS_TV_ALERT,
    }

    /**
     * The module never stores LOADING in its status field. It appears only through startLoading's
     * callback and getStatus.
     */
    public enum Status {
        LOADING,
        INIT,
        CHILD_CLIENTS_LOADED,
        SETTINGS_LOADED,
        READY_TO_AUTOLOGIN,
        WAIT_FOR_INPUT,
        DIALOG, LOGIN_SUCCESS
    }

}
