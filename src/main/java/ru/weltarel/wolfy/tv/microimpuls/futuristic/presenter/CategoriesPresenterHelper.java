/*
 * Lets the shared PresenterHelper flow build a CategoriesPresenter from the service's application
 * and attach the service's categorized module as its model. bindModelToPresenter gets the
 * presenter that instantiatePresenter made, so the cast to CategoriesPresenter holds. That
 * presenter, which implements the module's callback interface, is handed to getCategorizedModule.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Activity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

/**
 * Creates CategoriesPresenter and binds it to the service's categorized module.
 */
public class CategoriesPresenterHelper extends PresenterHelper<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> {
    public CategoriesPresenterHelper(Activity activity, PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> instantiatePresenter(TvService service) {
        // Only the Application is passed, so the presenter holds no activity.
        return new CategoriesPresenter(service.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment> presenter,
                                        TvService service) {
        presenter.setModel(service.getCategorizedModule((CategoriesPresenter) presenter));
    }
}
