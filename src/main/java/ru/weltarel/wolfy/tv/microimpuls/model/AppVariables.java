/*
 * Process-wide static store for session and configuration values shared across the app. Most
 * values live in one Bundle, so the whole set can be taken with getAppVariablesBundle, saved by an
 * activity and swapped back with setAppVariablesBundle; the base URL, current menu entry,
 * icon-cache flag and initialized flag are plain static fields outside it. The base URL starts
 * from ClientIdHelper and is replaced by the portal's custom API URL when setPortalSettings
 * receives a non-empty one, and every endpoint getter concatenates it at call time. The class also
 * owns a small shared thread pool and the key names used for portal settings and intent extras.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.microimpuls.ClientIdHelper;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Глобальные переменные приложения
 */
final public class AppVariables extends Variables {
    private static boolean initialized = false;
    private static boolean channelsIconsCacheEnabled = true;
    /**
     * Starts empty and is replaced wholesale by setAppVariablesBundle, so anyone holding the old
     * Bundle reference stops seeing later writes.
     */
    private static Bundle appVariablesBundle = new Bundle();
    private static int currentMenuEntry = 0;

    /**
     * Not final because setPortalSettings can overwrite it; being outside the bundle, it is
     * neither saved nor restored with the bundle.
     */
    private static String baseUrl = ClientIdHelper.getBaseUrl();
    /**
     * Read once at class load, so a custom API URL from portal settings does not change it.
     */
    private static final String tariffSelectUrl = ClientIdHelper.getTariffSelectUrl();
    private static final String apiKey = ClientIdHelper.getApiKey();

    /**
     * Core size 0 with an unbounded queue: the queue never rejects, so a worker is started mainly
     * when none is alive, tasks otherwise wait in order, and idle workers exit after 20 seconds.
     */
    private static final ThreadPoolExecutor appExecutor = new ThreadPoolExecutor(
        0,
        2,
        20L,
        TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>()
    );

    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_IDS = "childClientsIds";
    public static final String EXTRA_KEY_CHILD_CLIENTS_LIST_NAMES = "childClientsNames";
    public static final String PORTAL_SETTINGS_BACKEND_VERSION = "backend_version";
    public static final String PORTAL_SETTINGS_HAS_CHILD_CLIENTS = "has_child_clients";
    public static final String PORTAL_SETTINGS_DATA_AUTOREFRESH_ENABLED = "data_autorefresh_enabled";
    public static final String PORTAL_SETTINGS_LOGIN_TEXT = "login_text";
    public static final String PORTAL_SETTINGS_STANDBY_TIMER = "standby_timer";
    public static final String PORTAL_SETTINGS_CUSTOM_API_URL = "custom_api_url";
    public static final String PORTAL_SETTINGS_TEMPLATE = "template";
    public static final String PORTAL_SETTINGS_SHOW_TVCHANNEL = "show_tvchannels";
    public static final String PORTAL_SETTINGS_SHOW_GAMES = "show_games";
    public static final String PORTAL_SETTINGS_SHOW_RADIO = "show_radio";
    public static final String PORTAL_SETTINGS_SHOW_CATEGORIZED_TV = "show_categorizedtv";
    public static final String PORTAL_SETTINGS_SHOW_PAYMENT = "show_payment";
    public static final String PORTAL_SETTINGS_SHOW_INFO = "show_info";
    public static final String PORTAL_SETTINGS_SHOW_SETTINGS = "show_settings";
    public static final String PORTAL_SETTINGS_SHOW_BALANCE = "show_balance";
    public static final String PORTAL_SETTINGS_SHOW_VIDEOCATALOG = "show_videocatalog";
    public static final String PORTAL_SETTINGS_SHOW_EXIT = "show_exit";
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_URL = "client_logo_url";
    public static final String PORTAL_SETTINGS_CLIENT_LOGO_LOGIN_URL = "client_logo_login_url";
    public static final String PORTAL_SETTINGS_REPORTS_ENABLED = "reports_enabled";
    public static final String PORTAL_SETTINGS_ERROR_VALUE = "portal_error_response";

    /**
     * Key under which the whole bundle is stored in an activity's saved instance state.
     */
    public static final String APP_VARIABLES_BUNDLE_KEY = "Microimpuls_bundle_key";

    public static final String IS_LOGOUT_CALLED = "logout_state";
    /**
     * Both -1 values are sentinels; getAccountId returns NOT_INITIALIZED when no account id was
     * ever stored.
     */
    public static final int DISPLAY_ALL_MENU_ENTRY = -1;
    public static final int NOT_INITIALIZED = -1;
    public static final String REQUEST_POST = "POST";
    @Deprecated
    public static final String REQUEST_GET = "GET";
    public static final int ACTIVITY_REQUEST_CODE_PLAYER = 777;
    public static final int ACTIVITY_REQUEST_CODE_LOGOUT = 300;
    public static final String PREFERENCE_DEVICE_TIME_OFFSET_SECONDS = "deviceTimeOffset";
    public static final String PREFERENCE_PARENT_PASSWORD_ENTERED_TIME = "parentPasswordEnteredTimeMillis";
    public static final int ACCOUNT_CHECK_PERIOD_MILLISECONDS = 60000; // One minute
    public static final int CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS = 20000; // twenty seconds
    public static final int STATISTIC_SEND_PERIOD_MINUTES = 5; // send stats data each five minutes

    /**
     * Results of getListsLoadedStatus.
     */
    public static final int DATABASE_OUTDATED = 0;
    public static final int DATABASE_UPDATED = 1;

    @Deprecated
    private static boolean firstRunFlag = false;

    public static void setInitialized() { initialized = true; }
    public static void clearInitialized() { initialized = false; }

    public AppVariables(String versionName) { super(versionName); }

    @Deprecated
    public int getListsLoadedStatus()
    {
        // Both flags must be true to get DATABASE_UPDATED (1); a missing key reads as false, so a
        // fresh bundle gives DATABASE_OUTDATED (0).
        return
            appVariablesBundle.getBoolean("categoriesListLoaded") &&
            appVariablesBundle.getBoolean("channelsListLoaded") ?
                DATABASE_UPDATED :
                DATABASE_OUTDATED;
    }
    @Deprecated
    public void setChannelsListLoaded(boolean value) {
        appVariablesBundle.putBoolean("channelsListLoaded", value);
    }
    @Deprecated
    public void setCategoriesListLoaded(boolean value) {
        appVariablesBundle.putBoolean("categoriesListLoaded", value);
    }
    public static void setCurrentMenuEntry(int entryCode) { currentMenuEntry = entryCode; }

    /**
     * Writes the id both to the parent through setAccId and to the bundle; the getter reads only
     * the bundle and gives -1 until set.
     */
    public static void setAccountId(int value) { AppVariables.setAccId(value); appVariablesBundle.putInt("accountId", value);}
    public static int getAccountId() { return appVariablesBundle.getInt("accountId", NOT_INITIALIZED); }

    public static void setClientId(String value) { appVariablesBundle.putString("clientId", value);  }
    public static void setAuthKey(String value) { appVariablesBundle.putString("authKey", value);  }
    public static void setTemplate(String value) { appVariablesBundle.putString("template", value); }
    public static String getTemplate() { return appVariablesBundle.getString("template"); }
    /**
     * Returns null until setAuthKey has stored a key in the current bundle.
     */
    public static synchronized String getAuthKey() { return appVariablesBundle.getString("authKey");  }
    public static void setLastViewChannelId(int value) { appVariablesBundle.putInt("lastViewChannelId", value); }
    public static void setLoginUtcTime(long value) { appVariablesBundle.putLong("loginUtcTime", value); }
    /**
     * Returns 0 when no login time was stored.
     */
    public static long getLoginUtcTime() { return appVariablesBundle.getLong("loginUtcTime", 0); }
    public static void setActivationDayLeft(int value) { appVariablesBundle.putInt("activationDayLeft", value); }
    public static void setFirstName(String value) { appVariablesBundle.putString("firstName", value); }
    public static void setLastName(String value) { appVariablesBundle.putString("lastName", value); }
    public static void setPortalSettings(Bundle portalSettings) {
        if (portalSettings != null) {
            appVariablesBundle.putBundle("Microimpuls_portal_settings_bundle_key", portalSettings);
            String customApiUrl = portalSettings.getString(AppVariables.PORTAL_SETTINGS_CUSTOM_API_URL, "");
            if (!"".equals(customApiUrl)) {
                AppVariables.baseUrl = customApiUrl;
            }
        }
    }
    @Nullable
    public static Bundle getPortalSettings() { return appVariablesBundle.getBundle("Microimpuls_portal_settings_bundle_key"); }
    /**
     * Only the settings bundle is removed; any custom base URL applied earlier stays in effect.
     */
    public static void removePortalSettings() { if (appVariablesBundle != null) { appVariablesBundle.remove("Microimpuls_portal_settings_bundle_key"); } }
    public static void setBaseDeviceTimeDiffSeconds(long value) { appVariablesBundle.putLong("serverToDeviceTimeDiffSeconds", value); }
    /**
     * Defaults to 0 seconds when never set.
     */
    public static long getBaseDeviceTimeDiffSeconds() { return appVariablesBundle.getLong("serverToDeviceTimeDiffSeconds", 0); }



    public static boolean isSettingsChannelsIconsCacheEnabled() { return channelsIconsCacheEnabled; }
    public static void setChannelsIconsCacheEnabled(boolean value) { AppVariables.channelsIconsCacheEnabled = value; }
    public static String getParentCode() { return appVariablesBundle.getString("parentCode"); }
    public static long getTimezoneOffsetMilliseconds() { return 0; }
    public static String getVersionName() { return Variables.versionName; }
    public static String getDeviceName() { return "android"; }
    public static String getFirstName() { return appVariablesBundle.getString("firstName"); }
    public static String getLastName() { return appVariablesBundle.getString("lastName"); }
    public static int getDaysInWeek() { return 7; }
    public static int getCurrentMenuEntry() { return currentMenuEntry; }

    /**
     * Bundle.getInt defaults to 0 when the value was never set.
     */
    public static int getActivationDayLeft() { return appVariablesBundle.getInt("activationDayLeft"); }

    @Deprecated
    public void setFirstRunFlag(boolean value) { firstRunFlag = value; }
    @Deprecated
    public boolean isFirstRunFlag() { return firstRunFlag; }

    /**
     * Mirrors the address into the parent through setIp as well as into the bundle.
     */
    public static void setIpAddress(String value) {
        setIp(value);
        appVariablesBundle.putString("ipAddress", value);
    }

    public static String getIpAddress() { return appVariablesBundle.getString("ipAddress"); }

    /**
     * Stores a snapshot from Connectivity at call time; getLastIpAddress is null before the first
     * call.
     */
    public static void setCurrentIpAddressAsLast() { appVariablesBundle.putString("lastIpAddress", Connectivity.getIPAddress(true)); }

    @Nullable
    public static String getLastIpAddress() { return appVariablesBundle.getString("lastIpAddress"); }

    public static void setParentCode(String value) { appVariablesBundle.putString("parentCode", value);  }

    /**
     * Hands out the single shared pool on every call.
     */
    public static synchronized ExecutorService getAppExecutor() { return AppVariables.appExecutor; }

    @NonNull
    public static Bundle getAppVariablesBundle() { return AppVariables.appVariablesBundle; }
    /**
     * Replaces the reference rather than merging, so values missing from the new bundle read as
     * unset afterwards.
     */
    public static void setAppVariablesBundle(@NonNull Bundle appVariablesBundle) { AppVariables.appVariablesBundle = appVariablesBundle; }

    public static void setLogoutCalledFlag(boolean value) { appVariablesBundle.putBoolean(IS_LOGOUT_CALLED, value); }
    /**
     * False until setLogoutCalledFlag(true) is called.
     */
    public static boolean isLogoutCalled() { return appVariablesBundle.getBoolean(IS_LOGOUT_CALLED, false); }

    /**
     * Lazily loads the client id from preferences once and caches it in the bundle; if preferences
     * also yield null, the cached null causes the lookup to repeat on every call.
     */
    public static String getClientId(Context context) {
        String clientId = appVariablesBundle.getString("clientId");
        if (clientId == null) {
            clientId = AppUtils.getClientIdPrefs(context, ClientIdHelper.getClientIdPrefsKey());
            appVariablesBundle.putString("clientId", clientId);
        }
        return clientId;
    }

    public static String getApiKey() { return AppVariables.apiKey; }
    /**
     * Appends the version name held by the parent Variables class.
     */
    public static String getUserAgent() { return "Microimpuls Android Client/" + versionName; }

    // URLs
        public static String getLoginUrl(boolean httpsOverride) {
            String loginUrl = AppVariables.baseUrl + "/tvmiddleware/api/login/";
            if (httpsOverride) {
                loginUrl = loginUrl.replace("http://", "https://");
            }
            return loginUrl;
        }
        /**
         * This and the following getters read baseUrl on every call, so they follow any custom API
         * URL set by setPortalSettings.
         */
        public static String getLogoutUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/logout/"; }
        public static String getSettingsSaveUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/settings/save/"; }
        public static String getChannelsListUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/channels/list/"; }
        public static String getProgramsListUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/programs/list/"; }
        public static String getCategoriesListUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/categories/list/"; }
        public static String getGenresListUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/genres/list/"; }
        /**
         * Uses the reports path instead of the tvmiddleware API path used by the other endpoints.
         */
        public static String getStatisticCollectorUrl() {
            return AppVariables.baseUrl + "/reports/api/stat/push/";
        }
        public static String getPortalSettingsUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/portal/settings/list/"; }
        public static String getPortalClientsListUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/portal/client/list/"; }
        public static String getAccountRegisterUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/account/register/"; }
        public static String getAccountStatusUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/account/status/"; }
        public static String getChannelUrl() { return AppVariables.baseUrl + "/tvmiddleware/api/channel/url/"; }
        public static String getProgramUrl() { return AppVariables.baseUrl +  "/tvmiddleware/api/program/url/"; }
        public static String getProgramCategoryListUrl() { return AppVariables.baseUrl +  "/tvmiddleware/api/program/category/list/"; }
        public static String getProgramCategoryChannelsListUrl() { return AppVariables.baseUrl +  "/tvmiddleware/api/program/category/channel/list/"; }
        public static String getVideosListUrl() { return AppVariables.baseUrl +  "/tvmiddleware/api/videos/list/"; }
    /**
     * Returns the value fixed at class load, independent of the current base URL.
     */
    public static String getTariffSelectUrl() { return AppVariables.tariffSelectUrl; }
}
