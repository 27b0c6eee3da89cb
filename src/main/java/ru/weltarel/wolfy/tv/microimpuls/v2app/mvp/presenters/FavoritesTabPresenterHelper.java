/*
 * Fills PresenterHelper's two hooks for the favorites tab: a FavoritesTabPresenter built from the
 * service's Application, and the service's common module as its model.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Creates FavoritesTabPresenter and binds it to the service's common module.
 */
public class FavoritesTabPresenterHelper extends PresenterHelper<ServiceModuleCommon, FavoritesFragment> {
    public FavoritesTabPresenterHelper(PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, FavoritesFragment> instantiatePresenter(TvService service) {
        return new FavoritesTabPresenter(service.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, FavoritesFragment> presenter, TvService service) {
        // Null leaves the common module's callback untouched; the module is the one TvService
        // already created in onCreate.
        presenter.setModel(service.getCommonModule(null));
    }
}
