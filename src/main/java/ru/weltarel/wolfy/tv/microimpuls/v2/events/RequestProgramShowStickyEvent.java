/*
 * Immutable holder of a single channel id, set once in the constructor and never changed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestProgramShowStickyEvent {
    private final int channelId;

    public RequestProgramShowStickyEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
