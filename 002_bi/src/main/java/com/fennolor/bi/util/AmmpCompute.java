/*
 * Loads two lookup maps from the AMMP database. Each runs a two-column query and maps the first
 * column to the second.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.base.SQLBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

/**
 * AMMP库中广告账户、追踪链接对应的代理商
 */
public class AmmpCompute extends SQLBase {

    /**
     * 广告账户id -> 代理商名
     */
    public Map<String, String> computeAgentName() throws Exception {
        return readMap("select account_id, agent_name from agent_account");
    }

    /**
     * 追踪链接id -> 代理商名
     */
    public Map<String, String> computeAgentNameWithTrack() throws Exception {
        return readMap("select track_id, agent_name from agent_track");
    }

    /**
     * Reads every row into a HashMap, so a repeated key keeps the last row's value and an empty
     * result gives an empty map. The statement and result set are closed even on failure.
     */
    private Map<String, String> readMap(String sql) throws Exception {
        Map<String, String> map = new HashMap<>();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getMysqlReadStatementFroAmmp(sql);
            rs = stmt.executeQuery();
            while (rs.next()) {
                map.put(rs.getString(1), rs.getString(2));
            }
        } finally {
            closeAllConnection(stmt, rs);
        }
        return map;
    }
}
