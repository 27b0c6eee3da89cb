/*
 * Fetches the channels list from the middleware and announces the outcome on the default event
 * bus. getRequestParams supplies the query, and parseResponse hands the stream to
 * MiddlewareResponseParser.parseChannels. The resulting Boolean reaches onPostExecute, which turns
 * it into an OnChannelsListLoadedEvent.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChannelsListLoadedEvent;

/**
 * A task that performs the network request to fetch channels list.
 */
public class ChannelsListRequest extends ApiRequestTask
{
	public ChannelsListRequest(Context context)
	{
		super(context);
	}

	protected Boolean parseChannelsList(Context context, InputStream responseStream) throws IOException
	{
		return MiddlewareResponseParser.parseChannels(context, responseStream);
	}

	@Override
	protected Map<String, String> getRequestParams()
	{
		// The common API GET parameters form the base, and the compact flag is added on top.
		Map<String, String> requestParams = AppUtils.getBasicApiGetRequestParams(context);
		// Requests the compact form of the channels list.
		requestParams.put(context.getString(R.string.compactChannelsList), Integer.toString(1));
		return requestParams;
	}

	/**
	 * The base onPostExecute still gets the raw value, possibly null. The event then gets false
	 * for null, so subscribers always see a definite Boolean.
	 */
	protected void postLoadedEvent(Boolean listLoaded)
	{
		super.onPostExecute(listLoaded);
		if (listLoaded == null)
			listLoaded = false;
		BusProvider.postDefault(new OnChannelsListLoadedEvent(listLoaded));
	}

	@Override
	protected Object parseResponse(Context context, InputStream responseStream) throws IOException
	{
		return parseChannelsList(context, responseStream);
	}

	/**
	 * The object cast relies on parseResponse having produced a Boolean or null; a null passes the
	 * cast unchanged.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		//noinspection ConstantConditions
		postLoadedEvent((Boolean) result);
	}
}
