/*
 * Fetches categorized TV categories with the basic API GET parameters, hands the body to
 * MiddlewareResponseParser.parseCategorizedTvCategories and posts an
 * OnLoadedCategorizedTvCategoriesEvent with the resulting Boolean. The untyped hooks parseResponse
 * and onPostExecute only forward to the typed parseCategorizedTvCategories and deliverResult.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;

/**
 * загрузчик данных о категоризированных категориях TV-каналов из API
 */
public class CategorizedTvCategoriesLoader extends ApiRequestTask {

    public CategorizedTvCategoriesLoader(Context context) {

        super(context);
    }

    protected Boolean parseCategorizedTvCategories(Context context, InputStream responseBody)
            throws IOException
    {
        return MiddlewareResponseParser.parseCategorizedTvCategories(context, responseBody);
    }

    @Override
    protected Map<String, String> getRequestParams()
    {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    /**
     * Base handling runs first; a null result becomes false so that an event is posted every time.
     */
    protected void deliverResult(Boolean result)
    {
        super.onPostExecute(result);

        if (result == null)
            result = false;

        // пост ивента о результате загрузки категорий
        BusProvider.postDefault(new OnLoadedCategorizedTvCategoriesEvent(result));
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
            throws IOException
    {
        return parseCategorizedTvCategories(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Casts the untyped result back to Boolean; a null result still reaches deliverResult,
        // which reports it as false.
        deliverResult((Boolean) result);
    }
}
