package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.app.Activity;
import android.content.Intent;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Keeps TvService started while the app's screens come and go, so its modules keep their state.
 */
public class ActivityTvHelper {
    public void onActivityStart(Activity activity) {
        activity.startService(new Intent(activity, TvService.class));
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }
}
