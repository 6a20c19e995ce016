/*
 * Queries the Hive metastore tables to tell whether a named column exists in a named table of a
 * named database, by counting matching rows across a join.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.base.SQLBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * hive元数据(hive元数据库 DBS/TBLS/SDS/COLUMNS_V2)
 */
public class HiveUtil extends SQLBase {

    /**
     * 根据库，表名，列名，判断该列是否存在
     */
    public boolean judgeHiveMeta(String database, String table, String column) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            // Names are bound as parameters, and the join walks from database to table to storage
            // descriptor to column list.
            stmt = getMysqlReadStatementFroHive("select count(1) from DBS a inner join TBLS b on a.DB_ID = b.DB_ID "
                    + "inner join SDS c on b.SD_ID = c.SD_ID inner join COLUMNS_V2 d on c.CD_ID = d.CD_ID "
                    + "where a.NAME = ? and b.TBL_NAME = ? and d.COLUMN_NAME = ?");
            stmt.setString(1, database);
            stmt.setString(2, table);
            stmt.setString(3, column);
            rs = stmt.executeQuery();
            int count = 0;
            // A count query returns one row; the loop keeps its value, and zero means the column
            // is absent.
            while (rs.next()) {
                count = rs.getInt(1);
            }
            return count > 0;
        } finally {
            closeAllConnection(stmt, rs);
        }
    }
}
