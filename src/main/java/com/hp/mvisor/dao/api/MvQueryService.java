/*
 * Builds the read queries that MvDataStoreService runs; the agent find takes an IP filter and a
 * sort specification over AgentSortKey, which has no keys.
 */
package com.hp.mvisor.dao.api;

import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;

import java.util.List;

/**
 * Makes the queries that the agent store runs.
 */
public interface MvQueryService {

    ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter filter,
        SortSpecification<AgentSortKey> sortSpecification);
}
