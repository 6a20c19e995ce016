/*
 * Computes, per area, total play time and distinct users in userlogout for one day, and stores
 * them with the average play time per user in da_playtime_area. Channel ids from bi_channel are
 * grouped by area. A single union-all query with one subquery per area then runs against the
 * big-data store. Each result row becomes a batched insert placed after a delete of that day's
 * rows, and the batch is committed at the end.
 */
package com.fennolor.bi.compute.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaPlaytime extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}",day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement tableStatement = null;
        PreparedStatement insertStatement = null;
        Statement bigDataStatement = null;
        ResultSet tableResultSet = null;
        ResultSet result = null;

        try {
            // Each non-empty area maps to its channel ids; lists are created only when an id is
            // added, so every in-list below has at least one value.
            Map<String,List<String>> areaMap = new HashMap<String,List<String>>();
            tableStatement = getMysqlStatement("select distinct area, id from bi_channel");
            tableResultSet = tableStatement.executeQuery();

            while(tableResultSet.next()) {
                String area = tableResultSet.getString(1);

                if(area != null && !area.equals("")) {
                    List<String> list = areaMap.get(area);

                    if(list == null) {
                        list = new ArrayList<String>();
                        areaMap.put(area, list);
                    }

                    list.add(tableResultSet.getString(2));
                }
            }

            // With no areas no query is built and the method returns before the delete, leaving
            // the day's existing rows untouched.
            if(areaMap.size() == 0){
                return;
            }

            bigDataStatement = getBigDataStatement(statementId);

            StringBuffer sql = new StringBuffer();
            int k = 0;

            for(Map.Entry<String, List<String>> entry : areaMap.entrySet()) {
                // True only for the first map entry, whose subquery gets no union all prefix. Area
                // order follows HashMap iteration, which does not change the rows returned.
                boolean last = k++ == 0;
                StringBuffer temp = new StringBuffer();
                temp.append("select '" + entry.getKey() + "' as area, sum(playtime),count(distinct userid) from userlogout where dt = '" + day + "' and channel in (");

                // Quotes each channel id and closes the list after the last one, e.g. [a, b]
                // becomes ('a','b').
                for(int m = 0; m < entry.getValue().size(); m++) {
                    if(m != entry.getValue().size() - 1) {
                        temp.append("'").append(entry.getValue().get(m)).append("',");
                    } else {
                        temp.append("'").append(entry.getValue().get(m)).append("')");
                    }
                }
                sql.append(last ? "" : " union all ").append(temp);
            }

            result = bigDataStatement.executeQuery(sql.toString());
            insertStatement = getMysqlStatement("insert into da_playtime_area(day,area,sumplaytime,useridnum,da_playtime) values (?,?,?,?,?)");
            // Queued before the inserts so executeBatch removes the day's previous rows first.
            insertStatement.addBatch("delete from da_playtime_area where day = '" + day+"'");
            // Built once from the parsed day, so every inserted row carries the same timestamp.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            while(result.next()) {
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, result.getString(1));
                insertStatement.setLong(3, result.getLong(2));
                // Column 3 is the distinct user count. The average is the play time sum divided by
                // it using long division, e.g. 7200 / 3 = 2400, and 0 when the count is 0,
                // avoiding division by zero.
                int id = result.getInt(3);
                insertStatement.setInt(4, id);
                insertStatement.setLong(5, id == 0 ? 0 : result.getLong(2)/id);
                insertStatement.addBatch();
            }
            // The delete and inserts go out together and are committed on the insert statement's
            // connection.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(tableStatement, insertStatement, bigDataStatement, tableResultSet, tableResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly two arguments and a date DateUtil.getDay can parse, otherwise it
        // returns silently.
        if(args.length != 2 || DateUtil.getDay(args[0]) == null) return;

        DaPlaytime daPlaytime = new DaPlaytime();
        daPlaytime.selectAndInsertMysql(args[0], args[1]);
    }
}
