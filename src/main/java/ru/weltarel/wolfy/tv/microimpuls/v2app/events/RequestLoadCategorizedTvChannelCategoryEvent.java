/*
 * Immutable pair fixed in the constructor: a category id and the displayUpdateNotification flag,
 * read through getCategoryId and isDisplayUpdateNotification.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLoadCategorizedTvChannelCategoryEvent {
    private final int categoryId;
    private final boolean displayUpdateNotification;

    public RequestLoadCategorizedTvChannelCategoryEvent(int categoryId, boolean displayUpdateNotification) {
        this.categoryId = categoryId;
        this.displayUpdateNotification = displayUpdateNotification;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public boolean isDisplayUpdateNotification() {
        return displayUpdateNotification;
    }
}
