package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;

/**
 * The channels of the program guide's spinner, shown in the channel list's row.
 */
public class ChannelsSpinnerAdapter extends ChannelsListAdapter {
    public ChannelsSpinnerAdapter(Context context, FasterAdapterDataSource dataSource, boolean cacheEnabled) {
        super(context, dataSource, cacheEnabled);
    }
}
