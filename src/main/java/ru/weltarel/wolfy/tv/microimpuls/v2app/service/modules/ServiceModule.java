package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * A part of TvService that keeps its state across screens and reports to one callback, the
 * presenter of the screen that shows it.
 */
public abstract class ServiceModule<C> {
    protected final TvService service;
    protected C callback;

    public ServiceModule(TvService service) {
        this.service = service;
    }

    public void setCallback(C callback) {
        this.callback = callback;
    }
}
