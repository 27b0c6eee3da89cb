package ru.weltarel.wolfy.tv.microimpuls.v2.events;

/**
 * The account status the middleware reports: the status code, the server time and whether a
 * message waits for the user.
 */
public class AccountStatusReceivedEvent {
    private int status = -1;
    private long utcTime;
    private boolean hasMessage;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }

    public boolean hasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
    }
}
