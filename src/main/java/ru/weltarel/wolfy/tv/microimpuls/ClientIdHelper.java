package ru.weltarel.wolfy.tv.microimpuls;

/**
 * The middleware this build talks to. The base URL is a setting: the system property
 * {@value #BASE_URL_PROPERTY}, else a middleware on this machine.
 */
public final class ClientIdHelper {
    public static final String BASE_URL_PROPERTY = "middleware.url";
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8765";
    private static final String DEFAULT_CLIENT_ID = "1";

    private ClientIdHelper() {
    }

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String getApiKey() {
        return "android-client";
    }

    public static String getDefaultClientId() {
        return DEFAULT_CLIENT_ID;
    }

    /**
     * The same as the default client id: AppUtils.setClientIdPrefs keys the stored id by that.
     */
    public static String getClientIdPrefsKey() {
        return DEFAULT_CLIENT_ID;
    }

    public static String getTariffSelectUrl() {
        return getBaseUrl() + "/tariff/";
    }
}
