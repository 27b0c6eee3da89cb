/*
 * Lets the shared PresenterHelper flow build a ChannelsListPresenter from the service's
 * application and attach the service's common module as its model, for the ChannelsViewFragment
 * that creates this helper.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.presenters;

import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Creates ChannelsListPresenter and binds it to the service's common module.
 */
public class ChannelsListPresenterHelper extends PresenterHelper<ServiceModuleCommon, ChannelsView> {
    public ChannelsListPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, ChannelsView> instantiatePresenter(TvService service) {
        return new ChannelsListPresenter(service.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, ChannelsView> presenter, TvService service) {
        // Fetched with null rather than with the presenter, so the module gets no presenter from
        // this call.
        presenter.setModel(service.getCommonModule(null));
    }
}
