package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * The program guide's state that outlives its screen: the channel it shows, -1 for none.
 */
public class ServiceModuleTvProgram extends ServiceModule<ServiceModuleTvProgram.Callback> {
    private int currentChannelId = -1;

    public interface Callback {
    }

    public ServiceModuleTvProgram(TvService service) {
        super(service);
    }

    public int getCurrentChannelId() {
        return currentChannelId;
    }

    public void setCurrentChannelId(int currentChannelId) {
        this.currentChannelId = currentChannelId;
    }
}
