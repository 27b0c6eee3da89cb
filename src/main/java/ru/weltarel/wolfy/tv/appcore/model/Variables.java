package ru.weltarel.wolfy.tv.appcore.model;

/**
 * Values shared by the whole app: its version, the logged-in account and the device address.
 */
public class Variables {
    protected static String versionName = "";
    private static int accountId;
    private static String ip;

    public Variables(String versionName) {
        Variables.versionName = versionName;
    }

    public static void setAccId(int accountId) {
        Variables.accountId = accountId;
    }

    public static int getAccountIdVariable() {
        return accountId;
    }

    public static void setIp(String ip) {
        Variables.ip = ip;
    }
}
