package com.hp.mvisor.misc.agent;

/**
 * Values of an agent's managed and status columns.
 */
public enum AgentStatus {
    MANAGED, ACTIVE;

    public String value() {
        return name();
    }
}
