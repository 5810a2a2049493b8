/*
 * Checks that the installer's lookup keeps, from the rows the IP query returns, only an agent that
 * is both MANAGED and ACTIVE, and yields null when none qualifies.
 */
package com.hp.mvisor.adm.impl.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.mvisor.dao.impl.MvDataStoreManager;
import com.hp.mvisor.dao.impl.MvQueryManager;
import com.hp.mvisor.misc.agent.DefaultAgent;
import com.hp.util.ip.IpAddress;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;

import org.junit.Test;

public class AgentLookupTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after activate closes its
     * connection, so the table it created is still there for the insert and the lookup.
     */
    private static final String URL = "jdbc:h2:mem:lookup;DB_CLOSE_DELAY=-1";

    @Test
    public void findsOnlyTheManagedAndActiveAgentOfAnIp() throws Exception {
        MvDataStoreManager store = new MvDataStoreManager();
        store.activate(Collections.<String, Object>singletonMap("dbUrl", URL));
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            // The first IP has one row matching both values among two that match only one of them;
            // the second IP has only such half matches, so its lookup must return null.
            s.execute("INSERT INTO agent VALUES ('10.0.0.5', 'UNMANAGED', 'ACTIVE'), "
                + "('10.0.0.5', 'MANAGED', 'INACTIVE'), ('10.0.0.5', 'MANAGED', 'ACTIVE'), "
                + "('10.0.0.6', 'MANAGED', 'INACTIVE'), ('10.0.0.6', 'UNMANAGED', 'ACTIVE')");
        }
        MvInstallManager manager = new MvInstallManager();
        MvQueryManager queries = new MvQueryManager();

        DefaultAgent found = manager.getManagedAndConnectedAgentByIpAddress(IpAddress.valueOf("10.0.0.5"), store, queries);
        assertEquals(IpAddress.valueOf("10.0.0.5"), found.ip());
        assertEquals("MANAGED", found.managed());
        assertEquals("ACTIVE", found.status());
        assertNull(manager.getManagedAndConnectedAgentByIpAddress(IpAddress.valueOf("10.0.0.6"), store, queries));
    }
}
