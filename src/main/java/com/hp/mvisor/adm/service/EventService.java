/*
 * Contract for recording an event message with a severity and an area; EventLogManager implements
 * it by logging.
 */
package com.hp.mvisor.adm.service;

import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

/**
 * Records the application's events.
 */
public interface EventService {

    void postEventLog(String message, EventLogSeverity severity, EventLogArea area);
}
