/*
 * Counts payments for one day grouped by country tag, server, add type and individual cash amount,
 * and writes total_cash rows. A country tag is joined only when ifornot_country is "true";
 * otherwise every row carries the fixed tag 'nation'. Query rows flow directly into one insert
 * batch. The batch starts with a delete of the day's earlier rows and is committed once at the
 * end.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalCash extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectStatement = null;
        ResultSet selectResultSet = null;
        try {
            String selectCondition = null;
            // Multi-timezone mode widens dt by one partition each side and bounds eventtime to the
            // local day in the given timezone.
            if (is_multi_timezone.equals("true")) {
                String subLeftDay = DateUtil.getFewDaysAgoString(day, -1);
                String addRightDay = DateUtil.getFewDaysAgoString(day, 1);
                Long leftTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                Long rightTime = TimeUtil.strToTimestamp(day +" 23:59:59", timezone);
                selectCondition = " dt >= '"+subLeftDay+"' and dt <= '"+addRightDay+"' and eventtime >= "+leftTime+" and eventtime <= " + rightTime +" ";
            } else{
                selectCondition = " dt = '" + day + "' ";
            }
            String ifCountry = "";
            String countryCondition = "";
            if (ifornot_country.equals("true")){
                // Users with no tag row get '未知' rather than null.
                ifCountry = " ifnull(b.tagvalue, '未知') as tagvalue ";
                // Joins one tag per user id: the max tagvalue over partitions from mOpenDate
                // through the run day, so a user with several tags gets a single value and payment
                // rows are not multiplied.
                countryCondition = " left join (select id,max(tagvalue) as tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+day+"' group by id) as b on a.userid = b.id ";
            } else {
                // Without country tagging every row shares one constant tag, so grouping by
                // tagvalue has no effect.
                ifCountry = " 'nation' as tagvalue ";
            }
            selectStatement = getBigDataStatement(statementId);
            // Grouping includes cashadd itself, so each distinct payment amount is its own row.
            // For example, three payments of 30 under one server and add type give count 3 and sum
            // 90.
            selectResultSet = selectStatement.executeQuery("select "+ifCountry+",serverid,addtype,cashadd,count(1),sum(cashadd) from addcash a "+countryCondition+" where " + selectCondition + " group by tagvalue,addtype,cashadd,serverid");

            String insertSql = "insert into total_cash (day,timezone,tagvalue,serverid,addtype,cash,cashcount,total_cash) values (?,"+ timezone +",?,?,?,?,?,?)";
            insertMysqlStatement = getMysqlStatement(insertSql);
            // Removes the day's rows for this timezone ahead of the inserts in the same batch.
            String delLastTimeDataSql = "delete from total_cash where day = '" + day + "' and timezone = "+ timezone +" and channelid = '0' and platformid = '0' and serverid != '0' ";
            insertMysqlStatement.addBatch(delLastTimeDataSql);

            Timestamp nowday = new Timestamp(DateUtil.getDay(day).getTime());
            while (selectResultSet.next()) {
                //insert into mysql table
                insertMysqlStatement.setTimestamp(1, nowday);
                // Query columns 1–6 (tagvalue, serverid, addtype, cashadd, count, sum) map in
                // order to parameters 2–7.
                insertMysqlStatement.setString(2, selectResultSet.getString(1));
                insertMysqlStatement.setString(3, selectResultSet.getString(2));
                insertMysqlStatement.setString(4, selectResultSet.getString(3));
                // The single amount and the count are read as int; only the sum is read as long.
                insertMysqlStatement.setInt(5, selectResultSet.getInt(4));
                insertMysqlStatement.setInt(6, selectResultSet.getInt(5));
                insertMysqlStatement.setLong(7, selectResultSet.getLong(6));
                insertMysqlStatement.addBatch();
            }
            // Execution and commit follow the full read of the result set.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases the JDBC objects on success or failure.
            closeAllConnection(insertMysqlStatement, selectStatement,selectResultSet);
        }
    }

    /**
     * @param args day [yyyy-mm-dd]  statementId  timezone
     */
    public static void main(String[] args) throws Exception {
        // Skips the run unless given day, statementId and timezone with a parseable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new TotalCash().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
