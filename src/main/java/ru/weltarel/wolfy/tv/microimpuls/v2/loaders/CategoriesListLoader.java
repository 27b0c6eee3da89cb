/*
 * Fetches categories with the basic API GET parameters, hands the body to
 * MiddlewareResponseParser.parseCategories and posts an OnLoadedCategoriesListEvent carrying the
 * resulting Boolean. parseResponse and onPostExecute only bridge the untyped ApiRequestTask hooks
 * to the typed parseCategories and deliverResult.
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
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategoriesListEvent;

/**
 * загрузчик данных о категориях из API
 */
public class CategoriesListLoader extends ApiRequestTask {

    /**
     * загрузчик данных о категориях из API
     *
     * @param context  контекст вызова
     */
    public CategoriesListLoader(Context context) {

        super(context);
    }

    protected Boolean parseCategories(Context context, InputStream responseBody)
        throws IOException
    {
        return MiddlewareResponseParser.parseCategories(context, responseBody);
    }

    @Override
    protected Map<String, String> getRequestParams()
    {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    /**
     * A null result is reported as false, so subscribers always receive an event, and it carries
     * true only when the parser returned true.
     */
    protected void deliverResult(Boolean result)
    {
        super.onPostExecute(result);

        if (result == null)
            result = false;
        // пост ивента о результате загрузки списка категорий
        BusProvider.postDefault(new OnLoadedCategoriesListEvent(result));
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
        throws IOException
    {
        return parseCategories(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // Casts the untyped base result back to Boolean; null passes through and deliverResult
        // turns it into false.
        deliverResult((Boolean) result);
    }
}
