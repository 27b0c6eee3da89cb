/*
 * Lets the shared PresenterHelper flow build a SearchPresenter from the service's application and
 * attach the service's common module as its model.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Activity;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

/**
 * Creates SearchPresenter and binds it to the service's common module.
 */
public class SearchPresenterHelper extends PresenterHelper<ServiceModuleCommon, SearchViewFragment> {
    public SearchPresenterHelper(Activity activity, PresenterConnectedCallback callback) {
        super(callback);
    }

    @Override
    protected BasePresenter<ServiceModuleCommon, SearchViewFragment> instantiatePresenter(TvService service) {
        // Only the Application is passed, so the presenter holds no activity.
        return new SearchPresenter(service.getApplication());
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleCommon, SearchViewFragment> presenter, TvService service) {
        // The common module is fetched with null where the categorized helper passes its
        // presenter; SearchPresenter implements no module callback.
        presenter.setModel(service.getCommonModule(null));
    }
}
