package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;

/**
 * загрузчик даных об всех каналах из API
 */
public class ChannelsListUpdateLoader extends LegacyChannelsListLoader {

    /**
     * конструктор
     * загрузчик данных об всех каналах из API
     *
     * @param context  контекст вызова
     * @param listener вызывающий объект, который реализует нужный интерфейс
     */
    public ChannelsListUpdateLoader(Context context, IChannelsListLoadedListener listener) {
        super(context, listener);
    }

    /**
     * Only parsing differs from the parent. The response updates the stored channels instead of
     * parsing a full list, while request params and delivery are inherited.
     */
    @Override
    protected Boolean parseChannels(Context context, InputStream responseBody)
        throws IOException
    {
        return MiddlewareResponseParser.updateChannels(context, responseBody);
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
        throws IOException
    {
        return parseChannels(context, responseBody);
    }
}
