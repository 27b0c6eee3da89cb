/*
 * Single-method callback that hands its implementer one url string.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface IOnProgramUrlRequestDoneListener {
    void onProgramRequestDone(String url);
}
