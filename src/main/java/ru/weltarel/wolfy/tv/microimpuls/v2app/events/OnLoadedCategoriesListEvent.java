/*
 * Immutable boolean outcome, set in the constructor and read back through isLoaded.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategoriesListEvent {
    private final boolean loaded;

    public OnLoadedCategoriesListEvent(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return loaded;
    }
}
