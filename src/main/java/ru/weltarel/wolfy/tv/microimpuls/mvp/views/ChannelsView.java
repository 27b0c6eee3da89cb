package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.widget.SpinnerAdapter;

/**
 * The TV tab as ChannelsListPresenter sees it: a category spinner above the channels.
 */
public interface ChannelsView extends IChannelsListViewContent {
    interface OnCategorySelectedListener {
        void onCategorySelected(int position);
    }

    void setCategoriesAdapter(SpinnerAdapter adapter);

    void setCategoryPosition(int position);

    void setOnCategorySelectedListener(OnCategorySelectedListener listener);

    void setUpdateDelay(int delayMillis);

    void showEmptyView();

    void resetContent();
}
