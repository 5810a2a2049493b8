/* Stand-in of the SDN controller's alert service: keeps the topics and prints each alert. */
package com.hp.sdn.standin;

import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one topic per id, returned again on re-registration, and prints alerts.
 */
class StandInAlerts implements AlertService {

    private final Map<String, AlertTopic> topics = new ConcurrentHashMap<>();

    @Override
    public AlertTopic registerTopic(String id, String origin, String description) {
        return topics.computeIfAbsent(id, key -> () -> key);
    }

    @Override
    public void post(Severity severity, AlertTopic topic, String origin, String data) {
        System.out.println("ALERT " + severity + " [" + topic.id() + ", " + origin + "] " + data);
    }
}
