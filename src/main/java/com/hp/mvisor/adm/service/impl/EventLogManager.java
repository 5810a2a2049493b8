/*
 * Implements the event contract as an SCR service started immediately, writing each event to the
 * shared general logger with its area in brackets before the message.
 */
package com.hp.mvisor.adm.service.impl;

import com.hp.mvisor.adm.service.EventService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.eventlog.EventLogArea;
import com.hp.mvisor.misc.eventlog.EventLogSeverity;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Writes each event to the general log, at the level of its severity.
 */
@Component(immediate = true)
@Service
public class EventLogManager implements EventService {

    private static Logger log = MvisorLog.GENERAL.getLogger();

    @Override
    public void postEventLog(String message, EventLogSeverity severity, EventLogArea area) {
        // WARN goes to warn level and every other severity, INFO included, to info; a null
        // severity throws NullPointerException from the enum switch.
        switch (severity) {
        case WARN:
            log.warn("[{}] {}", area, message);
            break;
        default:
            log.info("[{}] {}", area, message);
            break;
        }
    }
}
