/*
 * Immutable holder of one channel number, fixed in the constructor and read by getChannel.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class OnCallChannelContextMenuEvent {
    private final int channel;

    public OnCallChannelContextMenuEvent(int channel) {
        this.channel = channel;
    }

    public int getChannel() {
        return channel;
    }
}
