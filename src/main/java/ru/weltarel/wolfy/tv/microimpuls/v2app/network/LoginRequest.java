/*
 * Sends the subscriber's credentials, with device and client identifiers, to the middleware. It
 * parses the reply into an integer login result code and posts it as an OnLoadedLoginEvent. The
 * constructor stores the credentials and shortens the connect timeout before the request runs.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.network;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.microimpuls.R;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.MiddlewareResponseParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ApiRequestTask;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;

public class LoginRequest extends ApiRequestTask
{
	private final String abonement;
	private final String password;

	public LoginRequest(Context context, String abonement, String password)
	{
		super(context);
		this.abonement = abonement;
		this.password = password;
		// Set at construction so the base class uses its short connect timeout for this request.
		setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS_SHORT);
	}

	protected Integer parseLoginResult(Context context, InputStream responseStream) throws IOException
	{
		return MiddlewareResponseParser.parseLoginResponse(context, responseStream);
	}

	@Override
	protected Map<String, String> getRequestParams()
	{
		// Built from scratch with exactly six entries, unlike ChannelsListRequest, which starts
		// from AppUtils.getBasicApiGetRequestParams. Only these keys are sent; each name comes
		// from a string resource.
		Map<String, String> requestParams = new HashMap<>(6);
		requestParams.put(context.getString(R.string.abonementParamName), abonement);
		requestParams.put(context.getString(R.string.passwordParamName), password);
		requestParams.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
		requestParams.put(context.getString(R.string.deviceIdParamName), Phone.getDeviceId(context));
		requestParams.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
		requestParams.put(context.getString(R.string.apiKeyParamName), AppVariables.getApiKey());
		return requestParams;
	}

	/**
	 * The base onPostExecute receives the original value. A null code becomes -1, which
	 * OnLoadedLoginEvent renders as the unknown-error text containing -1.
	 */
	protected void postLoginEvent(Integer loginResultCode)
	{
		super.onPostExecute(loginResultCode);
		if (loginResultCode == null)
			loginResultCode = -1;
		BusProvider.postDefault(new OnLoadedLoginEvent(loginResultCode));
	}

	@Override
	protected Object parseResponse(Context context, InputStream responseStream) throws IOException
	{
		return parseLoginResult(context, responseStream);
	}

	/**
	 * The cast assumes parseResponse produced an Integer or null.
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		//noinspection ConstantConditions
		postLoginEvent((Integer) result);
	}
}
