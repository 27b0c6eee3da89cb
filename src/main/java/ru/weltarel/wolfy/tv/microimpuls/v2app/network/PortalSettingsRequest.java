/*
 * Asks the middleware for portal settings using only device name, client id and API key, with no
 * subscriber credentials. parseResponse delegates to MiddlewareResponseParser.parsePortalSettings,
 * which builds a Bundle from the stream. onPostExecute passes that Bundle on as an
 * OnLoadedPortalSettingsEvent.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.network;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedPortalSettingsEvent;

public final class PortalSettingsRequest extends ApiRequestTask
{
	public PortalSettingsRequest(Context context)
	{
		super(context);
	}

	/**
	 * Only the stream reaches the parser; the result may be null.
	 */
	@Nullable
	protected Bundle parseSettings(Context context, InputStream responseStream) throws IOException
	{
		return MiddlewareResponseParser.parsePortalSettings(responseStream);
	}

	@Override
	protected Map<String, String> getRequestParams()
	{
		// Three entries, built fresh on each call.
		Map<String, String> requestParams = new HashMap<>(3);
		requestParams.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
		requestParams.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
		requestParams.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
		return requestParams;
	}

	/**
	 * Unlike the channels and login requests, no fallback replaces a null result. The posted event
	 * can carry a null Bundle, so its subscribers must handle that case.
	 */
	protected void postSettingsEvent(Bundle settings)
	{
		super.onPostExecute(settings);
		BusProvider.postDefault(new OnLoadedPortalSettingsEvent(settings));
	}

	@Nullable
	@Override
	protected Object parseResponse(Context context, InputStream responseStream) throws IOException
	{
		return parseSettings(context, responseStream);
	}

	/**
	 * The cast to Bundle accepts the null that parseSettings may return.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		//noinspection ConstantConditions
		postSettingsEvent((Bundle) result);
	}
}
