/*
 * Runs read queries against an H2 database over plain JDBC, opening one connection per call.
 * Activation takes the optional dbUrl property and then runs the bundled schema script, so execute
 * is meant to be called only after activate has succeeded.
 */
package com.hp.mvisor.dao.impl;

import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.util.dao.ReadQuery;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * The agent store: an H2 database reached over JDBC, whose agent table is made on activation.
 */
@Component(immediate = true)
@Service
public class MvDataStoreManager implements MvDataStoreService {

    private static final String DEFAULT_URL = "jdbc:h2:/opt/sdn/networkvisualizer/db/agents";
    @Property(value = DEFAULT_URL, description = "JDBC URL of the Network Visualizer agent store.")
    static final String DB_URL = "dbUrl";
    private static final String CREATE_SCHEMA = "RUNSCRIPT FROM 'classpath:/com/hp/mvisor/dao/impl/agent-schema.sql'";

    private static Logger log = MvisorLog.GENERAL.getLogger();

    /**
     * Volatile because activate writes it on one thread while execute may read it on others; it
     * keeps the default when no dbUrl property is given.
     */
    private volatile String url = DEFAULT_URL;

    @Activate
    public void activate(Map<String, Object> properties) throws SQLException {
        Object configured = properties.get(DB_URL);
        if (configured != null) {
            url = configured.toString();
        }
        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            statement.execute(CREATE_SCHEMA);
        }
        log.info("Agent store ready at {}", url);
    }

    @Override
    public <T> T execute(ReadQuery<T> query) throws SQLException {
        // Each query gets its own connection, closed on return, so a query must read all it needs
        // before returning rather than hand back a live ResultSet.
        try (Connection connection = DriverManager.getConnection(url)) {
            return query.execute(connection);
        }
    }
}
