/*
 * Wraps a portal settings Bundle that may be null and derives an error code from it on each call.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import android.os.Bundle;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class OnLoadedPortalSettingsEvent {
    private final Bundle portalSettingsBundle;

    public OnLoadedPortalSettingsEvent(Bundle portalSettingsBundle) {
        this.portalSettingsBundle = portalSettingsBundle;
    }

    /**
     * -1 when no settings arrived, else the portal's error code (0 when it sent none).
     */
    public int getPortalSettingsErrorCode() {
        if (portalSettingsBundle == null) {
            return -1;
        }
        // A Bundle without the key yields 0; one storing 5 yields 5.
        return portalSettingsBundle.getInt(AppVariables.PORTAL_SETTINGS_ERROR_VALUE, 0);
    }

    public Bundle getPortalSettingsBundle() {
        return portalSettingsBundle;
    }
}
