/*
 * Immutable record of one agent row: its parsed IP, plus the managed and status columns as raw
 * text such as MANAGED and ACTIVE, which callers compare themselves.
 */
package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/**
 * An agent as the store holds it.
 */
public class DefaultAgent {

    private final IpAddress ip;
    private final String managed;
    private final String status;

    public DefaultAgent(IpAddress ip, String managed, String status) {
        this.ip = ip;
        this.managed = managed;
        this.status = status;
    }

    public IpAddress ip() {
        return ip;
    }

    public String managed() {
        return managed;
    }

    public String status() {
        return status;
    }
}
