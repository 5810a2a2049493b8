/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.sdn.adm.alert;

import com.hp.sdn.Severity;

public interface AlertService {
    AlertTopic registerTopic(String id, String origin, String description);

    void post(Severity severity, AlertTopic topic, String origin, String data);
}
