/*
 * Immutable boolean outcome set once in the constructor and read through isLoaded.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnChannelsListLoadedEvent {
    private final boolean loaded;

    public OnChannelsListLoadedEvent(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
