/*
 * Immutable bundle fixed in the constructor: parentControl, channel id, url and program name, the
 * same four values ChannelRow copies from a cursor row.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestStartPlayerEvent {
    private final int parentControl;
    private final int channelId;
    private final String url;
    private final String programName;

    /**
     * Both leading arguments are ints, so passing channelId and parentControl in swapped order
     * compiles without complaint.
     */
    public RequestStartPlayerEvent(int parentControl, int channelId, String url, String programName) {
        this.parentControl = parentControl;
        this.channelId = channelId;
        this.url = url;
        this.programName = programName;
    }

    public int getParentControl() {
        return parentControl;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getUrl() {
        return url;
    }

    public String getProgramName() {
        return programName;
    }
}
