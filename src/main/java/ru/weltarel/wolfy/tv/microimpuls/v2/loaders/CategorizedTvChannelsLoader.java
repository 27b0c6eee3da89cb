/*
 * Requests one category's channels: the basic request parameters plus the category id are sent,
 * the parser receives the body together with that same id, and the listener hears a plain boolean.
 * The three overrides are ApiRequestTask's hooks.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;

/**
 * загрузчик каналов одной категоризированной категории из API
 */
public class CategorizedTvChannelsLoader extends ApiRequestTask {
    private final int categoryId;
    private final IChannelsListLoadedListener listener;

    public CategorizedTvChannelsLoader(Context context, int categoryId, IChannelsListLoadedListener listener) {
        super(context);
        this.categoryId = categoryId;
        this.listener = listener;
    }

    @Override
    protected Map<String, String> getRequestParams() {
        Map<String, String> params = AppUtils.getBasicApiGetRequestParams(context);
        // The map from AppUtils is modified here, so it must be mutable; the id goes out in
        // decimal, for example 12 as "12".
        params.put(context.getString(R.string.categoryIdParamName), Integer.toString(categoryId));
        return params;
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody) throws IOException {
        return MiddlewareResponseParser.parseCategorizedChannels(context, responseBody, categoryId);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Only Boolean.TRUE counts: a null, FALSE or non-Boolean result reaches the listener as
        // false.
        listener.onChannelsDataLoaded(Boolean.TRUE.equals(result));
    }
}
