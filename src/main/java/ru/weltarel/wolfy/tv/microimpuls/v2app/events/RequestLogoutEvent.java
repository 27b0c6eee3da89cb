package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * An event which represents an user request to logout (sign out).
 */
public class RequestLogoutEvent
{
	// Indicates if this logout request should be reported to the middleware.
	private final boolean needApiLogoutRequest;

	/**
	 * By default the logout is reported to the middleware.
	 */
	public RequestLogoutEvent()
	{
		this(true);
	}

	public RequestLogoutEvent(boolean needApiLogoutRequest)
	{
		this.needApiLogoutRequest = needApiLogoutRequest;
	}

	public boolean isNeedApiLogoutRequest()
	{
		return needApiLogoutRequest;
	}
}
