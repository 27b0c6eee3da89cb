/*
 * Builds its own three-entry parameter map of device name, client id and key, rather than starting
 * from AppUtils' basic parameters, then posts on the bus whatever the parser returns.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;

/**
 * Requests the child clients of a portal and posts them on the bus; a failed request posts an
 * event without clients.
 */
public class PortalClientsListTask extends ApiRequestTask
{
	public PortalClientsListTask(Context context)
	{
		super(context);
	}

	@Override
	protected Map<String, String> getRequestParams()
	{
		// Capacity 3 matches the three keys; each key name comes from a string resource.
		Map<String, String> requestParams = new HashMap<>(3);
		requestParams.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
		requestParams.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
		requestParams.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
		return requestParams;
	}

	@Override
	protected Object parseResponse(Context context, InputStream responseStream) throws IOException
	{
		// The parsed object is not inspected here; it is posted unchanged, so it must be a type
		// that subscribers receive.
		return MiddlewareResponseParser.parseChildClients(responseStream);
	}

	@Override
	protected void onPostExecute(Object result)
	{
		// A null result becomes an OnChildClientsListLoadedEvent whose getChildClients returns
		// null.
		BusProvider.postDefault(result != null ? result : new OnChildClientsListLoadedEvent());
	}
}
