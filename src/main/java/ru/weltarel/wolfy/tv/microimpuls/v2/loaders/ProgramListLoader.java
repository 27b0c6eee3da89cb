package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.SentryLogger;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;

/**
 * загрузчик (из API) даных по програм передач одного канала, на заданную дату
 */
public class ProgramListLoader extends ApiRequestTask
{
    @Nullable
    private IProgramsListLoader listener;
    private String channelId;
    private String date;
    /**
     * Set by cancelLoading. Once set, the listener is never called, even if a result still
     * arrives.
     */
    private boolean cancelled = false;

    /**
     * конструктор
     * загрузчик (из API) даных по програм передач одного канала, на заданную дату
     *
     * @param context  контекст вызова
     * @param listener вызывающий объект, который реализует нужный интерфейс
     */
    public ProgramListLoader(Context context, @Nullable IProgramsListLoader listener) {

        super(context);
        this.listener = listener;
    }

    protected Integer parsePrograms(Context context, InputStream responseBody)
            throws IOException
    {
        return MiddlewareResponseParser.parsePrograms(context, channelId, date, responseBody);
    }

    /**
     * params[1] is the channel id and params[2] the date. With fewer than three entries or a null
     * among these two, -1 is returned and no request is sent.
     */
    protected Integer requestPrograms(String... params) {
        Integer result;
        if (params.length < 3 || params[1] == null || params[2] == null)
        {
            SentryLogger.captureException(new Exception("ProgramListLoader: parameter is not specified"));
            result = -1;
        }
        else
        {
            channelId = params[1];
            date = params[2];
            // channelId and date must be set before this call, because getRequestParams and
            // parsePrograms read them. This calls the parent's runRequest, not the override
            // below, so there is no loop.
            result = (Integer) super.runRequest(params);
        }

        return result;
    }

    @Override
    protected Map<String, String> getRequestParams()
    {
        Map<String,String> params = AppUtils.getBasicApiGetRequestParams(context);
        params.put(context.getString(R.string.channelIdParamName), channelId);
        params.put(context.getString(R.string.dateParamName), date);

        return params;
    }

    protected void deliverResult(Integer result) {
        super.onPostExecute(result);

        if (!cancelled && listener != null) {
            listener.onProgramsListLoaded(result);
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
            throws IOException
    {
        return parsePrograms(context, responseBody);
    }

    @Override
    protected Object runRequest(String[] params) {
        return requestPrograms(params);
    }

    /**
     * Stops the task and, through the flag, suppresses any later delivery to the listener.
     */
    public void cancelLoading()
    {
        cancel(true);
        cancelled = true;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return requestPrograms(asStrings(params));
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Integer) result);
    }
}
