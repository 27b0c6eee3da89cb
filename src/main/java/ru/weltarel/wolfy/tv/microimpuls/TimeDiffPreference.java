package ru.weltarel.wolfy.tv.microimpuls;

import android.content.Context;
import android.preference.PreferenceManager;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

/**
 * The device-to-server time offset setting, in seconds, that the program parsers apply.
 */
public final class TimeDiffPreference {
    private TimeDiffPreference() {
    }

    public static void setDeviceTimeOffset(Context context, int offsetSeconds) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, offsetSeconds)
                .apply();
    }
}
