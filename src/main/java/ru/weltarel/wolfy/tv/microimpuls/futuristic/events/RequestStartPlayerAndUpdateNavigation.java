package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;

/**
 * Plays a channel like RequestStartPlayerEvent and also selects the TV button of the main screen.
 */
public class RequestStartPlayerAndUpdateNavigation extends RequestStartPlayerEvent {
    public RequestStartPlayerAndUpdateNavigation(int parentControl, int channelId, String url, String programName) {
        super(parentControl, channelId, url, programName);
    }
}
