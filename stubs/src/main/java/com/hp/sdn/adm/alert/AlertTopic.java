/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.alert;

public interface AlertTopic {
    String id();
}
