/*
 * Carries the one IP equality condition of an agent find; MvQueryManager copies its value into the
 * query's parameter, so the condition must be set before the query is made.
 */
package com.hp.agent.dao.model;

import com.hp.util.filter.EqualityCondition;

/**
 * Which agents a find selects.
 */
public class AgentFilter {

    private EqualityCondition agentIpCondition;

    public EqualityCondition getAgentIpCondition() {
        return agentIpCondition;
    }

    public void setAgentIpCondition(EqualityCondition agentIpCondition) {
        this.agentIpCondition = agentIpCondition;
    }

    @Override
    public String toString() {
        return "AgentFilter[agentIp " + agentIpCondition + "]";
    }
}
