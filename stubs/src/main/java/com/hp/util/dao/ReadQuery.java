/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.util.dao;

import java.sql.Connection;
import java.sql.SQLException;

public interface ReadQuery<T> {
    T execute(Connection connection) throws SQLException;
}
