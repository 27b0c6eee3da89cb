/*
 * Mutable holder of an insertion-ordered Integer-to-String map; it stays null until
 * setChildClients, as in PortalClientsListTask's fallback event.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import java.util.LinkedHashMap;

public class OnChildClientsListLoadedEvent {
    private LinkedHashMap<Integer, String> childClients;

    public LinkedHashMap<Integer, String> getChildClients() {
        return childClients;
    }

    public void setChildClients(LinkedHashMap<Integer, String> childClients) {
        this.childClients = childClients;
    }
}
