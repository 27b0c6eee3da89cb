/*
 * Sets up the process at start: the database helper first, then AppVariables built with the app's
 * version name, which getAppVariables returns.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.app.Application;
import android.content.pm.PackageManager;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class ImpulsAppContext extends Application {
    private AppVariables appVariables;

    @Override
    public void onCreate() {
        super.onCreate();
        DBHelper.initDbHelper(this);
        // Stays empty if the package lookup fails; the failure is logged as a warning and startup
        // goes on.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SentryLogger.captureException(e, SentryLogger.ErrorLevel.WARNING);
        }
        appVariables = new AppVariables(versionName);
    }

    public AppVariables getAppVariables() {
        return appVariables;
    }
}
