/*
 * Single-method callback reporting an outcome as a boolean; CategorizedTvChannelsLoader calls it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

public interface IChannelsListLoadedListener {
    void onChannelsDataLoaded(boolean loaded);
}
