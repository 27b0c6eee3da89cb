/*
 * Creates the LoginViewPresenter for the login screen and connects it to the login module of
 * TvService. The PresenterHelper base class calls instantiatePresenter and then
 * bindModelToPresenter. The module is registered on the event bus unless already present, so a
 * module that the presenter unregistered after login is registered again on the next bind.
 */
package ru.weltarel.wolfy.tv.microimpuls.base.presenter;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.base.view.ILoginView;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;

public class LoginViewPresenterHelper extends PresenterHelper<ServiceModuleLogin, ILoginView> {
    private Class<?> intentRunClass;

    private LoginViewPresenterHelper(PresenterHelper.PresenterConnectedCallback callback) {
        super(callback);
    }

    public LoginViewPresenterHelper(PresenterHelper.PresenterConnectedCallback callback, Class<?> intentRunClass) {
        super(callback);
        this.intentRunClass = intentRunClass;
    }

    @Override
    protected BasePresenter<ServiceModuleLogin, ILoginView> instantiatePresenter(TvService tvService) {
        Application application = tvService.getApplication();
        return new LoginViewPresenter(application, intentRunClass);
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleLogin, ILoginView> presenter, TvService tvService) {
        // The cast holds because instantiatePresenter returns a LoginViewPresenter, which
        // implements the callback. A null module is still passed to setModel, leaving the
        // presenter without a model.
        ServiceModuleLogin serviceModuleLogin = tvService.getLoginModule((ServiceModuleLogin.ServiceModuleLoginCallback) presenter);
        if (serviceModuleLogin != null) {
            BusProvider.registerIfNotExists(serviceModuleLogin);
        }
        presenter.setModel(serviceModuleLogin);
    }
}
