/*
 * A marker with no fields; only its class carries meaning.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestInvalidateDatabaseAndReloadChannelsList {
}
