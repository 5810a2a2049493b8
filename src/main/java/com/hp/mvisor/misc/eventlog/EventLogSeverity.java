/*
 * Event severities; EventLogManager logs WARN at warn and INFO at info.
 */
package com.hp.mvisor.misc.eventlog;

public enum EventLogSeverity {
    INFO, WARN
}
