/*
 * Sends a channel id and a session number on top of the basic request parameters, reads the raw
 * response body as text and hands it to the listener if one was set.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.requests;

import android.content.Context;

import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;

/**
 * Reports to the statistics collector that a channel is being watched in a session.
 */
public class StatisticsRequest extends ApiRequestTask {
    public interface StatisticsListener {
        void onStatisticsReport(String report);
    }

    private final int channelId;
    private final int channelSession;
    /**
     * Not set by the constructor; call setListener before the task finishes or the report goes
     * nowhere.
     */
    private StatisticsListener listener;

    public StatisticsRequest(Context context, int channelId, int channelSession) {
        super(context);
        this.channelId = channelId;
        this.channelSession = channelSession;
    }

    public void setListener(StatisticsListener listener) {
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.channelIdParamName), Integer.toString(channelId));
        // Both numbers are sent as decimal strings, for example channel 5 in session 3 sends "5"
        // and "3".
        params.put(context.getString(R.string.channelSessionParamName), Integer.toString(channelSession));
        return params;
    }

    @Override
    protected Object parseResponse(Context context, InputStream inputStream) {
        return MiddlewareResponseParser.readStream(inputStream);
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            // The result is cast to String, so readStream's result must be a String or null; null
            // is passed on unchanged.
            listener.onStatisticsReport((String) result);
        }
    }
}
