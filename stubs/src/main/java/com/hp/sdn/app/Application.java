/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.app;

public interface Application {
    enum State {
        INSTALLING, UPGRADING, ACTIVE, UNINSTALLING
    }

    String name();

    State state();

    String version();
}
