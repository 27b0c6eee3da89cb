/*
 * Runs one bind cycle per resume: onResume starts an asynchronous bindService, and only when the
 * service connects is the presenter created (first time only), given its model, put on the bus and
 * bound to the view, after which the callback hands it to the screen. onPause undoes the bus
 * registration and view binding and releases the service. The connection field doubles as the
 * bound flag, so repeated onResume calls without onPause bind only once.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Joins a screen to its presenter: binds TvService while the screen is resumed, makes the
 * presenter once, hands it its module, registers it on the bus and binds the screen as its view.
 */
public abstract class PresenterHelper<M, V> {
    public interface PresenterConnectedCallback {
        void onViewBounded(BasePresenter connectedPresenter);
    }

    private final PresenterConnectedCallback callback;
    private BasePresenter<M, V> presenter;
    private Context boundContext;
    private ServiceConnection connection;

    public PresenterHelper(PresenterConnectedCallback callback) {
        this.callback = callback;
    }

    protected abstract BasePresenter<M, V> instantiatePresenter(TvService service);

    protected abstract void bindModelToPresenter(BasePresenter<M, V> presenter, TvService service);

    public void onResume(final V view, Bundle savedInstanceState, BasePresenter<M, V> currentPresenter) {
        // A non-null presenter from the screen replaces the held one, so its state survives a
        // pause.
        if (currentPresenter != null) {
            presenter = currentPresenter;
        }
        // A fragment yields its activity, null when detached; any other view must itself be a
        // Context.
        Context context = view instanceof Fragment ? ((Fragment) view).getActivity() : (Context) view;
        if (context == null || connection != null) {
            return;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                TvService service = ((TvService.LocalBinder) binder).getService();
                if (presenter == null) {
                    presenter = instantiatePresenter(service);
                }
                bindModelToPresenter(presenter, service);
                BusProvider.registerIfNotExists(presenter);
                presenter.bindView(view);
                // Called last, so the screen receives a presenter that already has its model and
                // its view.
                callback.onViewBounded(presenter);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // Kept so onPause unbinds from the same context it bound with.
        boundContext = context;
        context.bindService(new Intent(context, TvService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public void onPause() {
        if (presenter != null) {
            BusProvider.unregister(presenter);
            presenter.unbindView();
        }
        if (connection != null) {
            boundContext.unbindService(connection);
            connection = null;
            boundContext = null;
        }
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
