/*
 * Tells the generic PresenterHelper how to build the main-activity presenter from the running
 * TvService and how to attach its model. The presenter gets the service's Application, then the
 * service's common module registered with that same presenter as its callback.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class MainActivityPresenterHelper extends PresenterHelper<ServiceModuleCommon, MainActivity> {
    public MainActivityPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, MainActivity> instantiatePresenter(TvService service) {
        Application application = service.getApplication();
        return new MainActivityPresenter(application);
    }

    @Override
    protected void bindModelToPresenter(
            BasePresenter<ServiceModuleCommon, MainActivity> presenter,
            TvService service) {
        // The cast holds for presenters made by instantiatePresenter, because
        // MainActivityPresenter implements ServiceModuleCommon.Callback.
        presenter.setModel(service.getCommonModule(
                (ServiceModuleCommon.Callback) presenter));
    }
}
