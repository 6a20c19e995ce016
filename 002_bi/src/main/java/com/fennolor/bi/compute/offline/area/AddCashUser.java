/*
 * Computes, for each area, how many distinct users and devices added cash over windows ending on a
 * given day, and writes them to addcash_user_area. Channel ids from bi_channel are grouped by area
 * first. The big-data store is then queried in batches of union-all subqueries, one subquery per
 * window start date and area. Every returned row becomes a batched insert. The batch begins with a
 * delete of rows whose endday is the day, so a rerun replaces that day's results instead of adding
 * to them.
 */
package com.fennolor.bi.compute.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCashUser extends SQLBase {
    /**
     * Together with SeqNum these give 60 / 10 = 6 query batches of ten consecutive offsets each,
     * so offsets 0 through 59 from day are tried.
     */
    private static final int MaxDayNums = 60;
    private static final int SeqNum = 10;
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
            // Maps each non-empty area to the channel ids bi_channel lists for it. A list is
            // created only as its first id is added, so no list is empty and each channel in (...)
            // clause below gets at least one value.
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

            // With no areas there is nothing to query, so the method returns before the delete and
            // leaves existing rows for the day as they are; the finally block still closes the
            // table statement.
            if(areaMap.size() == 0){
                return;
            }

            bigDataStatement = getBigDataStatement(statementId);
            insertStatement = getMysqlStatement("insert into addcash_user_area (startday,endday,area,addcash_user,addcash_device) values (?,?,?,?,?)");
            // Added to the batch before any insert so it runs first inside executeBatch, clearing
            // earlier results for this end day.
            insertStatement.addBatch("delete from addcash_user_area where endday = '" + day+"'");

            int i, j, k;
            int seqSum = MaxDayNums / SeqNum;

            for(i = 0; i < seqSum; i++) {
                StringBuffer sql = new StringBuffer();

                for(j = 0; j < SeqNum; j++) {
                    // The offset is i * SeqNum + j, so i = 2 and j = 3 give -23. The resulting
                    // date is the window's start and day is its end, so each subquery counts rows
                    // with dt from day1 through day.
                    String day1 = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    // Dates rejected by DateUtil.isOpenedDate contribute no subquery.
                    if(!DateUtil.isOpenedDate(day1)) continue;
                    k = 0;

                    for(Map.Entry<String, List<String>> entry : areaMap.entrySet()) {
                        // Because of short-circuiting, k is only incremented when j == 0, so the
                        // union all prefix is left off only for the first area at j == 0; every
                        // other subquery gets it.
                        boolean last = (j == 0) && (k++ == 0);
                        StringBuffer temp = new StringBuffer();
                        temp.append("select '" + day1 + "', '" + entry.getKey() + "' as area, count(distinct userid), count(distinct deviceid) from addcash where dt >= '" + day1 + "' and dt <= '" + day + "' and cashadd > 0 and channel in (");

                        // Builds the quoted in-list and closes the parenthesis after the last id,
                        // e.g. ids [a, b] give ('a','b').
                        for(int m = 0; m < entry.getValue().size(); m++) {
                            if(m != entry.getValue().size() - 1) {
                                temp.append("'").append(entry.getValue().get(m)).append("',");
                            } else {
                                temp.append("'").append(entry.getValue().get(m)).append("')");
                            }
                        }
                        sql.append(last ? "" : " union all ").append(temp);
                    }
                }

                // A batch whose ten dates were all skipped leaves sql empty and issues no query.
                if(sql.length() > 0) {
                    result = bigDataStatement.executeQuery(sql.toString());

                    while(result.next()) {

                        // Result columns are start date, area, distinct user count and distinct
                        // device count, while endday is always the requested day.
                        insertStatement.setString(1, result.getString(1));
                        insertStatement.setString(2, day);
                        insertStatement.setString(3, result.getString(2));
                        insertStatement.setInt(4, result.getInt(3));
                        insertStatement.setInt(5, result.getInt(4));
                        insertStatement.addBatch();
                    }
                }
            }
            // The delete and all inserts are sent together only after every batch query has been
            // read, then committed on the insert statement's connection.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(tableStatement, insertStatement, bigDataStatement, tableResultSet, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects exactly a date and a statement id; any other count, or a date DateUtil.getDay
        // cannot parse, exits without doing any work.
        if(args.length != 2 || DateUtil.getDay(args[0]) == null) return;

        AddCashUser addCashUser = new AddCashUser();
        addCashUser.selectAndInsertMysql(args[0], args[1]);
    }
}
