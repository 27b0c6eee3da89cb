/*
 * Loads the channel list with the basic API GET parameters, parses it through parseChannels and
 * reports a Boolean success flag to an IChannelsListLoadedListener rather than the bus.
 * parseChannels is a protected step called from parseResponse, so a subclass can change how the
 * body is parsed while keeping the request and the delivery.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;

/**
 * загрузчик данных об всех каналах из API
 */
@Deprecated
public class LegacyChannelsListLoader extends ApiRequestTask {

    /**
     * слушатель результата загрузки
     */
    private final IChannelsListLoadedListener listener;

    /**
     * конструктор
     * загрузчик данных об всех каналах из API
     *  @param context  контекст вызова
     * @param listener вызывающий объект, который реализует нужный интерфейс
     */
    public LegacyChannelsListLoader(Context context, IChannelsListLoadedListener listener) {
        super(context);
        // May be null, in which case deliverResult does only the base handling.
        this.listener = listener;
    }

    /**
     * Override point for subclasses; parseResponse always goes through this method.
     */
    protected Boolean parseChannels(Context context, InputStream responseBody)
        throws IOException
    {
        return MiddlewareResponseParser.parseChannels(context, responseBody);
    }

    @Override
    protected Map<String, String> getRequestParams()
    {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    /**
     * A null result is reported as false. An exception thrown by the listener is caught and logged
     * at ERROR, so it does not escape onPostExecute.
     */
    protected void deliverResult(Boolean result) {
        super.onPostExecute(result);

        if (listener != null)
        {
            if (result == null)
                result = false;
            // уведомление слушателя о результате загрузки списка каналов
            try
            {
                listener.onChannelsDataLoaded(result);
            }
            catch (Exception ex)
            {
                SentryLogger.captureException(ex, SentryLogger.ErrorLevel.ERROR);
            }
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
        throws IOException
    {
        return parseChannels(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast relies on parseChannels having produced a Boolean or null.
        deliverResult((Boolean) result);
    }
}
