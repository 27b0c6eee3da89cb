/*
 * Single-method callback taking a boxed Integer, so a null result can be passed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

public interface IProgramsListLoader {
    void onProgramsListLoaded(Integer result);
}
