/*
 * Supplies PresenterHelper with the two steps specific to the categorized TV screen.
 * instantiatePresenter creates a CategorizedFragmentPresenter from the service's Application.
 * bindModelToPresenter registers that presenter as the categorized module's callback and sets the
 * returned module as its model.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;

import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class CategorizedFragmentPresenterHelper extends
		PresenterHelper<ServiceModuleCategorizedTv, CategorizedFragment>
{
	public CategorizedFragmentPresenterHelper(PresenterHelper.PresenterConnectedCallback callback)
	{
		super(callback);
	}

	@Override
	protected void bindModelToPresenter(
			BasePresenter<ServiceModuleCategorizedTv, CategorizedFragment> presenter,
			TvService service)
	{
		// The cast holds only because the presenter comes from instantiatePresenter, and
		// CategorizedFragmentPresenter implements this callback interface.
		presenter.setModel(service.getCategorizedModule(
				(ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback) presenter));
	}

	@Override
	protected BasePresenter<ServiceModuleCategorizedTv, CategorizedFragment> instantiatePresenter(
			TvService service)
	{
		Application application = service.getApplication();
		return new CategorizedFragmentPresenter(application);
	}
}
