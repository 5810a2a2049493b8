package com.hp.mvisor.dao.api;

import com.hp.util.dao.ReadQuery;

import java.sql.SQLException;

/**
 * The agent store: runs queries on it.
 */
public interface MvDataStoreService {

    <T> T execute(ReadQuery<T> query) throws SQLException;
}
