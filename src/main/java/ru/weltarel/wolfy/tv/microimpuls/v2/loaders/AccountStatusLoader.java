/*
 * Requests account status with the basic API GET parameters, parses the body into an
 * AccountStatusReceivedEvent and posts it on the default bus. The overridden parseResponse and
 * onPostExecute hooks of ApiRequestTask only delegate to the typed methods parseAccountStatus and
 * deliverResult. When built with reloadChannelsAfter true and the status is 0, the loader also
 * posts a request to invalidate the local database and reload the channel list.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.loaders;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestInvalidateDatabaseAndReloadChannelsList;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

/**
 * Загрузчик данных о статусе учетной записи
 */
public final class AccountStatusLoader extends ApiRequestTask
{
    /**
     * Set once by the constructor and read only in deliverResult.
     */
    private boolean reloadChannels = false;

    /**
     * When reloadChannelsAfter is true, a successful status also triggers a channel list reload.
     */
    public AccountStatusLoader(Context context, boolean reloadChannelsAfter)
    {
        super(context);
        reloadChannels = reloadChannelsAfter;
    }

    @Override
    protected Map<String, String> getRequestParams()
    {
        return AppUtils.getBasicApiGetRequestParams(context);
    }

    protected AccountStatusReceivedEvent parseAccountStatus(Context context, InputStream responseBody)
            throws IOException
    {
        return MiddlewareResponseParser.parseAccountStatus(responseBody);
    }

    /**
     * Runs the base onPostExecute first. A null status posts nothing, not even the reload request,
     * and the reload request is posted after the status event.
     */
    protected void deliverResult(AccountStatusReceivedEvent accountStatus)
    {
        super.onPostExecute(accountStatus);

        // пост через Bus результата запроса
        if (accountStatus != null)
        {
            BusProvider.postDefault(accountStatus);

            // перезагрузка списка каналов (в локальной базе)
            if (reloadChannels && accountStatus.getStatus() == 0)
                BusProvider.postDefault(new RequestInvalidateDatabaseAndReloadChannelsList());
        }
    }

    @Override
    protected Object parseResponse(Context context, InputStream responseBody)
            throws IOException
    {
        return parseAccountStatus(context, responseBody);
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // The cast relies on parseResponse having produced an AccountStatusReceivedEvent or null.
        deliverResult((AccountStatusReceivedEvent) result);
    }
}
