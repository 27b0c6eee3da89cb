/*
 * Requests the playback URL of one program on a channel at a given time. The request uses the
 * supplied auth key plus device name, client id and API key, and the parsed URL string goes to the
 * listener. Every request value is fixed at construction, so each instance describes exactly one
 * request.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;

/**
 * The result type is a String produced by MiddlewareResponseParser.parseProgramUrl.
 */
public class ProgramUrlLoader extends ApiRequestTask {

    private final int channelId;
    private final String authKey;
    private final long programId;
    private final long timestamp;
    private final IOnProgramUrlRequestDoneListener listener;

    public ProgramUrlLoader(
            Context context,
            int channelId,
            String authKey,
            long programId,
            long timestamp,
            IOnProgramUrlRequestDoneListener listener
    ) {
        // The base task receives the application context, not the caller's, and getRequestParams
        // resolves its strings through it.
        super(context.getApplicationContext());
        this.channelId = channelId;
        this.authKey = authKey;
        this.programId = programId;
        this.timestamp = timestamp;
        this.listener = listener;
    }

    protected String parseProgramUrl(Context context, InputStream responseBody)
        throws IOException
    {
        return MiddlewareResponseParser.parseProgramUrl(responseBody);
    }

    @Override
    protected Map<String,String> getRequestParams() {
        // The map is built from scratch instead of from getBasicApiGetRequestParams, and numbers
        // are sent in decimal, e.g. channelId 12 becomes "12" and timestamp 1000 becomes "1000".
        Map<String, String> params = new HashMap<>();
        ((ImpulsAppContext) context.getApplicationContext()).getAppVariables();
        params.put(context.getString(R.string.authkey), authKey);
        params.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        params.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        params.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
        params.put("cid", String.valueOf(channelId));
        params.put("pid", String.valueOf(programId));
        params.put("time", String.valueOf(timestamp));
        params.put("redirect", "0");

        return params;
    }

    /**
     * The listener is called after base handling even when result is null, so it must handle a
     * missing URL.
     */
    protected void deliverResult(String result) {
        super.onPostExecute(result);

        if (listener != null) {
            listener.onProgramRequestDone(result);
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
        throws IOException
    {
        return parseProgramUrl(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast relies on parseProgramUrl having produced a String or null.
        deliverResult((String) result);
    }
}
