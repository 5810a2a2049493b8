package com.hp.agent.dao.model;

/**
 * Keys that agents can be sorted by; no caller sorts them yet.
 */
public enum AgentSortKey {
}
