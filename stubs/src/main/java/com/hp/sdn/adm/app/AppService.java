/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.app;

import com.hp.sdn.app.Application;

import java.io.File;
import java.util.List;

public interface AppService {
    Application.State state(String appId);

    /** Lists the applications in the given state, or all of them for null. */
    List<Application> listApplications(Application.State state);

    File getAppUnzipDir(String appId, String version);
}
