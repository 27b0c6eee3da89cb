/*
 * Immutable holder of one channel id, fixed in the constructor and read by getChannelId.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnPlayActionStartEvent {
    private final int channelId;

    public OnPlayActionStartEvent(int channelId) {
        this.channelId = channelId;
    }

    public int getChannelId() {
        return channelId;
    }
}
