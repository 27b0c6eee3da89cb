/*
 * A marker with no fields; receivers react to its class alone.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnHandledLoginCompleteEvent {
}
