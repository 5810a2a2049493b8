/*
 * Area an event belongs to; configuration is the only one.
 */
package com.hp.mvisor.misc.eventlog;

public enum EventLogArea {
    CONFIGURATION
}
