/*
 * Immutable boolean outcome fixed in the constructor; the getter uses a get prefix, so read it
 * with getCategorizedCategoriesListLoaded.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategorizedTvCategoriesEvent {
    private final boolean categorizedCategoriesListLoaded;

    public OnLoadedCategorizedTvCategoriesEvent(boolean categorizedCategoriesListLoaded) {
        this.categorizedCategoriesListLoaded = categorizedCategoriesListLoaded;
    }

    public boolean getCategorizedCategoriesListLoaded() {
        return categorizedCategoriesListLoaded;
    }
}
