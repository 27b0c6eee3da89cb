/*
 * Builds a ProgramPresenter seeded with the screen's saved state, and on every connection gives it
 * the common module and the program module.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.os.Bundle;

import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramsFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Creates ProgramPresenter and binds it to the program module, with the common module beside it.
 */
public class ProgramPresenterHelper extends PresenterHelper<ServiceModuleTvProgram, ProgramsFragment> {
    /**
     * Captured once; since ProgramsFragment creates this helper only once, it is the bundle from
     * the first onCreateView.
     */
    private final Bundle savedInstanceState;

    public ProgramPresenterHelper(PresenterConnectedCallback callback, Bundle savedInstanceState) {
        super(callback);
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    protected BasePresenter<ServiceModuleTvProgram, ProgramsFragment> instantiatePresenter(TvService service) {
        ProgramPresenter presenter = new ProgramPresenter(service.getApplication());
        // Applied only when a presenter is first built; a reused presenter keeps its own state.
        presenter.setSavedStateBundle(savedInstanceState);
        return presenter;
    }

    @Override
    protected void bindModelToPresenter(BasePresenter<ServiceModuleTvProgram, ProgramsFragment> presenter, TvService service) {
        ProgramPresenter programPresenter = (ProgramPresenter) presenter;
        programPresenter.setCommonModel(service.getCommonModule(null));
        // The program module takes this presenter as its callback, replacing the previous one.
        programPresenter.setModel(service.getProgramModule(programPresenter));
    }
}
