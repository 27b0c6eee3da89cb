/*
 * Lazily creates four modules on first request and keeps them for the service's lifetime, handing
 * the same instances to every screen that binds through LocalBinder. Only the common and
 * categorized modules are put on the bus, when created. onCreate builds the common module eagerly,
 * so it is on the bus before any screen binds.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Holds the modules that outlive the screens. Each module is made once; asking for it with a
 * callback makes that callback its listener, asking with null leaves the listener as it is.
 */
public class TvService extends Service {
    /**
     * getService returns this object directly, so the binder only works for clients in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    private ServiceModuleLogin loginModule;
    private ServiceModuleCommon commonModule;
    private ServiceModuleCategorizedTv categorizedModule;
    private ServiceModuleTvProgram programModule;

    public class LocalBinder extends Binder {
        public TvService getService() {
            return TvService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Builds and registers the common module at service start with no callback set.
        getCommonModule(null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // unregister skips null, so modules never requested are harmless here; the program module
        // was never registered and is not listed.
        BusProvider.unregister(commonModule);
        BusProvider.unregister(categorizedModule);
        BusProvider.unregister(loginModule);
        super.onDestroy();
    }

    public ServiceModuleLogin getLoginModule(ServiceModuleLogin.ServiceModuleLoginCallback callback) {
        if (loginModule == null) {
            loginModule = new ServiceModuleLogin(this);
        }
        if (callback != null) {
            loginModule.setCallback(callback);
        }
        return loginModule;
    }

    public ServiceModuleCommon getCommonModule(ServiceModuleCommon.Callback callback) {
        if (commonModule == null) {
            commonModule = new ServiceModuleCommon(this);
            // Registered only on creation; later requests return the same registered instance.
            BusProvider.registerIfNotExists(commonModule);
        }
        if (callback != null) {
            commonModule.setCallback(callback);
        }
        return commonModule;
    }

    public ServiceModuleCategorizedTv getCategorizedModule(
            ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback callback) {
        if (categorizedModule == null) {
            categorizedModule = new ServiceModuleCategorizedTv(this);
            BusProvider.registerIfNotExists(categorizedModule);
        }
        if (callback != null) {
            categorizedModule.setCallback(callback);
        }
        return categorizedModule;
    }

    public ServiceModuleTvProgram getProgramModule(ServiceModuleTvProgram.Callback callback) {
        if (programModule == null) {
            programModule = new ServiceModuleTvProgram(this);
        }
        if (callback != null) {
            // The last non-null callback wins: ProgramPresenterHelper passes its presenter on each
            // connection, replacing the previous one.
            programModule.setCallback(callback);
        }
        return programModule;
    }
}
