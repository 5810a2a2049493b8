/*
 * Builds agent lookups as lambdas that run on a connection the store supplies: the filter's IP is
 * fixed when the query is made, and each run selects the matching rows and maps them to
 * DefaultAgent objects.
 */
package com.hp.mvisor.dao.impl;

import com.hp.agent.dao.model.AgentFilter;
import com.hp.agent.dao.model.AgentSortKey;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.util.SortSpecification;
import com.hp.util.dao.ReadQuery;
import com.hp.util.ip.IpAddress;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Makes the agent store's queries.
 */
@Component(immediate = true)
@Service
public class MvQueryManager implements MvQueryService {

    private static final String FIND_AGENTS_BY_IP = "SELECT ip, managed, status FROM agent WHERE ip = ?";

    /**
     * Selects the agents whose IP equals the filter's value. Sorting is not supported yet.
     */
    @Override
    public ReadQuery<List<DefaultAgent>> createFindAgentQuery(AgentFilter filter,
        SortSpecification<AgentSortKey> sortSpecification) {
        // The filter and its IP condition must be non-null; a null condition value is sent as the
        // text null, through String.valueOf.
        final String ip = String.valueOf(filter.getAgentIpCondition().getValue());
        return connection -> {
            List<DefaultAgent> agents = new ArrayList<>();
            try (PreparedStatement statement = connection.prepareStatement(FIND_AGENTS_BY_IP)) {
                statement.setString(1, ip);
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        // Columns follow the SELECT order: the first is parsed with
                        // IpAddress.valueOf, while managed and status stay as stored text; no
                        // matching row yields an empty list.
                        agents.add(new DefaultAgent(IpAddress.valueOf(rows.getString(1)), rows.getString(2),
                            rows.getString(3)));
                    }
                }
            }
            return agents;
        };
    }
}
