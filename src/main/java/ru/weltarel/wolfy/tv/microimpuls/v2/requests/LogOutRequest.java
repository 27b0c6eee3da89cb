/*
 * Logs the client out: the basic API parameters are sent, and while they are built the stored
 * portal settings and client id are cleared. The local state is therefore reset as soon as the
 * request starts, whatever the server answers, and the response body is ignored.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

public class LogOutRequest extends ApiRequestTask {
    public LogOutRequest(Context context) {
        super(context);
    }

    @Override
    protected Map<String, String> getRequestParams() {
        return buildParamsAndResetClientId();
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) {
        return parseEmptyResponse(context, inputStream);
    }

    protected Void parseEmptyResponse(Context context, InputStream inputStream) {
        return null;
    }

    private Map<String, String> buildParamsAndResetClientId() {

        // The parameters are collected before the reset below.
        final Map<String, String> requestParams = AppUtils.getBasicApiGetRequestParams(context);

        AppVariables.removePortalSettings();
        AppVariables.setClientId(null);
        AppUtils.resetClientIdPrefs(context);

        return requestParams;
    }
}
