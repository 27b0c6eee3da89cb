/*
 * Drives the login screen by turning status changes of a ServiceModuleLogin model into view
 * updates and further model calls, acting as that model's callback. initView and performLogin
 * restore or read the login and password fields, then pass a model status through
 * onModelStatusUpdated. That method walks the sequence: portal settings loading, optional login by
 * IP, autologin or autoregistration, dialogs and finally success. Credentials are persisted
 * through AppUtils whenever the login field is non-empty, on login, on unbind and when the model
 * sends credentials. On success the presenter stores the client ID and a rounded device clock
 * offset, starts the configured activity and posts a completion event on the bus.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.TimeDiffPreference;
import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnHandledLoginCompleteEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

public class LoginViewPresenter extends BasePresenter<ServiceModuleLogin, ILoginView>
        implements ServiceModuleLogin.ServiceModuleLoginCallback {
    /**
     * Used as the context for resources, shared preferences and starting activities, which is why
     * launches add FLAG_ACTIVITY_NEW_TASK.
     */
    private final Application application;
    /**
     * Activity class started once login succeeds, supplied by LoginViewPresenterHelper.
     */
    private Class<?> intentRunClass;

    /**
     * Called from LoginViewPresenterHelper.instantiatePresenter with the Application taken from
     * TvService.
     */
    protected LoginViewPresenter(Application application, Class<?> intentRunClass) {
        this.application = application;
        this.intentRunClass = intentRunClass;
    }

    @Override
    protected void initView() {
        ILoginView view = view();
        if (view != null) {
            restoreTextFieldsValues(view);
            setLoginInfo(view);
        }
        if (model != null) {
            ServiceModuleLogin.Status modelStatus = model.getStatus();
            displayRegistrationAlertOnImpulsTv();
            onModelStatusUpdated(model, modelStatus);
        }
    }

    /**
     * Reads back what AppUtils.storeLoginAndPassword saved, using the default shared preferences
     * of the application.
     */
    private void restoreTextFieldsValues(@NonNull final ILoginView view) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(application);
        view.setLogin(AppUtils.restoreLogin(application, sharedPrefs));
        view.setPassword(AppUtils.restorePassword(application, sharedPrefs));
    }

    @Deprecated
    private void displayRegistrationAlertOnImpulsTv() {
    }

    @Override
    protected void unbindView() {
        ILoginView view = view();
        saveViewTextFieldsValues(view);

        if (view != null) {
            String password = view.getPassword();
            boolean isAuthByIpEnabled = application.getResources().getBoolean(R.bool.isAuthorisationByIPEnabled);
            //Если авторизация по Ip отключена в настройках приложения, то при очистке поля пароля очищаем clientId
            if (TextUtils.isEmpty(password) && !isAuthByIpEnabled) {
                AppVariables.setClientId(null);
                AppVariables.removePortalSettings();
            }
        }
        super.unbindView();
    }

    /**
     * Clears the logout flag, then rejects an empty login or password with a toast, in that order,
     * so when both are empty only the login message appears. Valid input is stored and the flow
     * restarts: WAIT_FOR_INPUT is treated as INIT so portal settings load again, while any other
     * status is replayed as it is.
     */
    public void performLogin() {
        AppVariables.setLogoutCalledFlag(false);
        ILoginView loginView = view();
        if (loginView != null) {
            String login = loginView.getLogin();
            String password = loginView.getPassword();

            if (TextUtils.isEmpty(login)) {
                loginView.showShortToast(application.getString(R.string.loginFieldAreEmpty));
            } else if (TextUtils.isEmpty(password)) {
                loginView.showShortToast(application.getString(R.string.passwordIsEmpty));
            } else {
                saveViewTextFieldsValues(loginView);
                if (model != null) {
                    if (ServiceModuleLogin.Status.WAIT_FOR_INPUT.equals(model.getStatus())) {
                        onModelStatusUpdated(model, ServiceModuleLogin.Status.INIT);
                    } else {
                        onModelStatusUpdated(model, model.getStatus());
                    }
                }
            }
        }
    }

    /**
     * Nothing is stored when the login is empty, so an emptied login field keeps the last saved
     * credentials; an empty password is stored together with a non-empty login.
     */
    private void saveViewTextFieldsValues(@Nullable final ILoginView view) {
        if (view != null) {
            String login = view.getLogin();
            if (!TextUtils.isEmpty(login)) {
                AppUtils.storeLoginAndPassword(application, login, view.getPassword());
            }
        }
    }

    /**
     * Logo message and URL both become null when no model is bound.
     */
    private void setLoginInfo(@NonNull final ILoginView loginActivity) {
        String logoUrl = null;
        if (model != null) {
            logoUrl = model.getLogoUrl();
        }
        loginActivity.setLoginInfo(model != null ? model.getLogoMessage() : null, logoUrl);
    }

    /**
     * Maps the model's dialog type to a view dialog. Error dialogs get a click listener that calls
     * model.onDialogFinished, so the model continues only after the user dismisses them. NONE and
     * unlisted types finish at once, while LOGIN, LOAD_PORTAL_SETTINGS and IMPULS_TV_ALERT show a
     * dialog without finishing here.
     */
    private void handleDialogMode() {
        final ILoginView loginActivity = view();
        if (model != null && loginActivity != null) {
            switch (model.getDialogType()) {
                case LOGIN:
                    loginActivity.showWaitLoginDialog();
                    break;
                case NO_CONNECTION:
                    loginActivity.showConnectionErrorDialog(application.getString(im.micro.dimm.R.string.noConnection), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Checked again at click time, since the model field may be null by
                            // then.
                            if (model != null) {
                                model.onDialogFinished();
                            }
                        }
                    });
                    break;
                case NONE:
                    loginActivity.closeDialogs();
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
                case NETWORK_UNREACHABLE:
                    // Handled the same way as NO_CONNECTION.
                    loginActivity.showConnectionErrorDialog(application.getString(im.micro.dimm.R.string.noConnection), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (model != null) {
                                model.onDialogFinished();
                            }
                        }
                    });
                    break;
                case DEVICE_NOT_SUPPORTED:
                    loginActivity.showDeviceNotSupportedDialog(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (model != null) {
                                model.onDialogFinished();
                            }
                        }
                    });
                    break;
                case LOAD_PORTAL_SETTINGS:
                    loginActivity.showWaitPortalSettingsDialog();
                    break;
                case CHILD_CLIENTS_GETTING_ERROR:
                    loginActivity.showChildClientsGettingErrorMessage(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (model != null) {
                                model.onDialogFinished();
                            }
                        }
                    });
                    break;
                case IMPULS_TV_ALERT:
                    loginActivity.displayImpulsTvFirstRunAlert();
                    break;
                default:
                    if (model != null) {
                        model.onDialogFinished();
                    }
                    break;
            }
        }
    }


    @Override
    public void onDialogStatusUpdated() {

    }

    @Override
    public void infoMessage(String message) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.showShortToast(message);
        }
    }

    @Override
    public void infoMessageLongShowing(String message) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.showLongToast(message);
        }
    }

    @Override
    public void onLogoInfoChanged(String loginText, String loginLogoUrl) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.setLoginInfo(loginText, loginLogoUrl);
        }
    }

    @Override
    public void onModelStatusUpdated(@NonNull ServiceModuleLogin model, ServiceModuleLogin.Status status) {
        ILoginView loginActivity = view();
        if (loginActivity != null) {
            loginActivity.closeDialogs();
        }
        switch (status) {
            case INIT:
                // INIT starts loading portal settings; performLogin maps WAIT_FOR_INPUT to this
                // case.
                model.loadPortalSettings();
                break;
            case LOADING:
                if (loginActivity != null) {
                    loginActivity.showWaitPortalSettingsDialog();
                }
                break;
            case CHILD_CLIENTS_LOADED:
                // Client selection needs portal settings, so when they are missing the status is
                // reset and the settings are loaded again.
                if (model.isPortalSettingsLoaded()) {
                    startClientSelectorActivity(model);
                } else {
                    model.resetStatus();
                    model.loadPortalSettings();
                }
                break;
            case SETTINGS_LOADED:
                boolean isAuthByIpEnabled = application.getResources().getBoolean(R.bool.isAuthorisationByIPEnabled);
                if (isAuthByIpEnabled) {
                    //let's do login by IP at first
                    model.loginLoad("", "");
                } else {
                    model.skipIpAuthorisation();
                }
                break;
            case READY_TO_AUTOLOGIN:
                if (loginActivity != null) {
                    // An empty login tries autoregistration when the resource flag enables it and
                    // it is not temporarily disabled, otherwise autologin is skipped. A login
                    // without a password also skips; full credentials log in.
                    final String login = loginActivity.getLogin();
                    if (TextUtils.isEmpty(login)) {
                        boolean isAutoRegistrationEnabled = application.getResources().getBoolean(R.bool.isAutoRegistrationEnabled);
                        if (isAutoRegistrationEnabled && !AppUtils.isAutoregistrationTemporarlyDisabled(application)) {
                            model.performAutoregistration();
                        } else {
                            model.skipAutologin();
                        }
                    } else {
                        final String password = loginActivity.getPassword();
                        if (TextUtils.isEmpty(password)) {
                            model.skipAutologin();
                        } else {
                            model.loginLoad(login, password);
                        }
                    }
                }
                break;
            case DIALOG:
                handleDialogMode();
                break;
            case LOGIN_SUCCESS:
                // The model leaves the event bus before the main screen opens; the helper
                // registers it again on a later bind. A successful login also lifts the temporary
                // block on autoregistration.
                BusProvider.unregister(model);
                AppUtils.setTemporarlyDisableAutoregistrationFlag(application, false);
                showMainActivityScreen(application);
                model.resetStatus();
                break;
        }
    }

    @Override
    public void onLoginPasswordReceived(String login, String password) {
        ILoginView view = view();
        if (view != null) {
            view.setLogin(login);
            view.setPassword(password);
            saveViewTextFieldsValues(view);
        }
    }

    /**
     * Client ID and current IP are saved and the clock offset computed before the target activity
     * starts. FLAG_ACTIVITY_NEW_TASK is needed because the context is the Application, and
     * OnHandledLoginCompleteEvent is posted afterwards.
     */
    private void showMainActivityScreen(@NonNull final Context context) {
        AppUtils.setClientIdPrefs(context, AppVariables.getClientId(context));
        AppVariables.setCurrentIpAddressAsLast();
        saveTimeDifference(context);
        final Intent intent = new Intent(application, intentRunClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
        BusProvider.postDefault(new OnHandledLoginCompleteEvent());
    }

    /**
     * Computes the device clock offset against the login UTC time in seconds, rounded to the
     * nearest 10 minutes; it stays 0 when no login time is known.
     */
    private void saveTimeDifference(Context context) {
        long loginUtcTime = AppVariables.getLoginUtcTime();
        int diff = 0;
        if (loginUtcTime != 0) {
            long currentTime = System.currentTimeMillis() / 1000;
            diff = Math.round(currentTime - loginUtcTime);
            long tenMinutesSec = 60 * 10; // 10 мин.
            // Shifting by half a step and then truncating toward zero rounds to the nearest 600 s:
            // 1000 becomes 1300 then 1200, -1000 becomes -1300 then -1200, and 0 becomes -300 then
            // 0.
            if (diff > 0) {
                diff += tenMinutesSec / 2;
            } else {
                diff -= tenMinutesSec / 2;
            }
            // A shifted value that is already a multiple of 600 is kept, e.g. 300 becomes 600 and
            // stays 600.
            if (diff % tenMinutesSec != 0) {
                diff = (int) ((diff / tenMinutesSec) * tenMinutesSec);
            }
        }
        final int timeDiffOffset = diff;
        //Сохраняем разницу во времени в текущей сессии:
        AppVariables.setBaseDeviceTimeDiffSeconds(timeDiffOffset);
        // On first run the offset is saved as the preference and no comparison is made. Later
        // runs, for offsets within 12 hours, compare against the "deviceTimeOffset" preference and
        // recommend updating it when the two differ by more than 600 s.
        if (AppUtils.isAppFirstRun(context)) {
            //Сохраняем разницу во времени в настройках:
            TimeDiffPreference.setDeviceTimeOffset(context, timeDiffOffset);
            AppUtils.setAppNotFirstRun(context);
        } else if (Math.abs(TimeUnit.SECONDS.toHours(timeDiffOffset)) <= 12) {
            int settingOffset = PreferenceManager.getDefaultSharedPreferences(context).getInt("deviceTimeOffset", 0);
            if (Math.abs(settingOffset - diff) > 600) {
                infoMessageLongShowing(context.getString(R.string.recommendToSetTimeDiff, TimeUnit.SECONDS.toHours(timeDiffOffset)));
            }
        }
        // Offsets of 12 hours or more are reported as a wrong device time zone; at exactly 12
        // hours the recommendation above can also appear.
        if (Math.abs(TimeUnit.SECONDS.toHours(timeDiffOffset)) >= 12) {
            infoMessageLongShowing(context.getString(R.string.incorrectTimeZoneInDeviceSettings));
        }
    }

    /**
     * Flattens the child clients into parallel id and name arrays in the map's iteration order, so
     * index i refers to the same client in both, and passes them as extras. A null map does
     * nothing. The selector activity is looked up by name; when the class is absent the exception
     * is sent to Sentry as fatal and no activity starts.
     */
    private void startClientSelectorActivity(ServiceModuleLogin model) {
        LinkedHashMap<Integer, String> childClients = model.getChildClients();
        if (childClients != null) {
            String[] childClientsNames = new String[childClients.size()];
            int[] childClientsIds = new int[childClients.size()];
            int i = 0;
            for (Map.Entry<Integer, String> element : childClients.entrySet()) {
                childClientsIds[i] = element.getKey();
                childClientsNames[i] = element.getValue();
                i++;
            }
            Class<?> childClientSelectorActivity = null;
            try {
                childClientSelectorActivity = Class.forName("ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity");
            } catch (ClassNotFoundException e) {
                SentryLogger.captureException(e, SentryLogger.ErrorLevel.FATAL);
            }
            if (childClientSelectorActivity != null) {
                Intent intent = new Intent(application, childClientSelectorActivity);
                intent.putExtra("childClientsIds", childClientsIds);
                intent.putExtra("childClientsNames", childClientsNames);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                AppVariables.removePortalSettings();
                application.startActivity(intent);
            }
        }
    }
}
