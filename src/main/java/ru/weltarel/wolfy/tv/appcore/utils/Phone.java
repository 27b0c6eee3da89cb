/*
 * Returns the device's ANDROID_ID from secure settings, or null if the setting is absent.
 */
package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;
import android.provider.Settings;

public final class Phone {
    private Phone() {
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
