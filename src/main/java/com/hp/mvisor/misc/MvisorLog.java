/*
 * One logger per constant, named mvisor. plus the constant in lowercase, so GENERAL logs as
 * mvisor.general.
 */
package com.hp.mvisor.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's logs.
 */
public enum MvisorLog {
    GENERAL;

    private final Logger logger = LoggerFactory.getLogger("mvisor." + name().toLowerCase());

    public Logger getLogger() {
        return logger;
    }
}
