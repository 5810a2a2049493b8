/*
 * Stand-in of the SDN controller's application services: the one Network Visualizer application,
 * in the state that the controller gives it for this run.
 */
package com.hp.sdn.standin;

import com.hp.sdn.adm.app.AppService;
import com.hp.sdn.adm.app.AppServiceInternal;
import com.hp.sdn.app.Application;

import java.io.File;
import java.util.Collections;
import java.util.List;

class StandInApps implements AppService, AppServiceInternal, Application {

    static final String APP_ID = "com.hp.networkvisualizer";
    static final String APP_NAME = "Network Visualizer";
    static final File UNZIP_ROOT = new File("/opt/sdn/apps/unzip");

    private final String version;
    volatile State state;

    StandInApps(String version, State state) {
        this.version = version;
        this.state = state;
    }

    @Override
    public State state(String appId) {
        return state;
    }

    /** Lists the application as active: its components only run while it is. */
    @Override
    public List<Application> listApplications(State filter) {
        return filter == null || filter == State.ACTIVE ? Collections.<Application>singletonList(this)
            : Collections.<Application>emptyList();
    }

    @Override
    public File getAppUnzipDir(String appId, String appVersion) {
        return new File(new File(UNZIP_ROOT, appId), appVersion);
    }

    @Override
    public String name() {
        return APP_NAME;
    }

    @Override
    public State state() {
        return State.ACTIVE;
    }

    @Override
    public String version() {
        return version;
    }
}
