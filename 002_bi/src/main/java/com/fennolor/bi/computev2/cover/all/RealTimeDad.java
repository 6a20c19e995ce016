/*
 * Counts, for one day and time zone, how many devices first became active in each five-minute
 * slot, and rewrites those counts in the MySQL table realtime_dad. The method builds a query over
 * dayuseractive whose shape depends on the fields adid_deviceid_num, ifornot_spark,
 * ifornot_country and mOpenDate. It then deletes the day's existing all-zero
 * serverid/channelid/platformid rows, batches one insert per result row and commits.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {
        String methodSignature = ", day={}, statementId={}, timezone={}";
        LOGGER.info("start" + methodSignature, dt, statementId, timeZone);
        // Normalises the zone to plain decimal text, e.g. "1E+1" becomes "10"; non-numeric input
        // throws here, before any query runs. The result is spliced unquoted into every SQL string
        // below.
        timeZone = new BigDecimal(timeZone).toPlainString();
        TimeUtil tu = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet st = null;
        PreparedStatement mysqlSt = null;
        try {
            String filterDeviceSql = "";
            String deviceFilterCondition = "";
            // When adid_deviceid_num is set, the left join plus "c.deviceid is null" drops devices
            // that have a devicetype-1 entry in remove_deviceid_kudu dated mOpenDate or later.
            if (null != adid_deviceid_num) {
                filterDeviceSql = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"
                        + mOpenDate + "' and c.devicetype = 1 ";
                deviceFilterCondition = " where c.deviceid is null ";
            }
            bigdataStatement = getBigDataStatement(statementId);
            String sql;
            if (ifornot_spark.equals("1")) {
                // spark
                String selectTag, filterTagSql;
                // Country tagging keeps only devices with a devicetag row between mOpenDate and
                // dt, and it counts a device once per tag value; otherwise every device gets the
                // tag 'nation'.
                if (ifornot_country.equals("true")) {
                    selectTag = " b.tagvalue as tag ";
                    filterTagSql = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate
                            + "' and dt <= '" + dt + "') as b on a.deviceid = b.id ";
                } else {
                    selectTag = " 'nation' as tag ";
                    filterTagSql = "";
                }
                // The inner query takes each device's earliest logtime per tag, so a slot's count
                // is the number of devices whose first activity falls in it, not a running total.
                // Flooring to a multiple of 300 seconds maps e.g. 13:27:41 to 13:25:00. The
                // columns are slot, count, tag.
                sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, count" +
                        "(distinct a.deviceid), tag from (select min(logtime) as logtime, " + selectTag +
                        ", deviceid from dayuseractive a " + filterTagSql +
                        " where dt = '" + dt + "' and timezone = " + timeZone + "  group by tag, deviceid) a"
                        + filterDeviceSql + deviceFilterCondition + " group by fiveMinute, tag";
                st = bigdataStatement.executeQuery(sql);
                mysqlSt = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?," + timeZone + ",?,?,?,?,?,?)");
                // Clears earlier rows for this day and zone at the all-zero level, so a rerun
                // replaces them rather than duplicating them.
                mysqlSt.execute("delete from realtime_dad where day = '" + dt + "' and timezone = " + timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(dt).getTime());
                while (st.next()) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    // Characters 11 to 15 of from_unixtime's "yyyy-MM-dd HH:mm:ss" text are
                    // "HH:mm", e.g. "13:25".
                    mysqlSt.setString(2, st.getString(1).substring(11, 16));
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setString(5, "0");
                    mysqlSt.setString(6, st.getString(3));
                    mysqlSt.setInt(7, st.getInt(2));
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            } else {
                // Same count without tags, giving slot and count columns; the insert below omits
                // tagvalue.
                sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, count(distinct a.deviceid)" +
                        " from (" +
                        "select min(logtime) as logtime, deviceid from dayuseractive" +
                        " where dt = '" + dt + "' and timezone = " + timeZone + "  group by deviceid" +
                        ") a" + filterDeviceSql + deviceFilterCondition + " group by fiveMinute";
                st = bigdataStatement.executeQuery(sql);
                mysqlSt = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid," + "channelid,platformid,dad) values (?," + timeZone + ",?,?,?,?,?)");
                mysqlSt.execute("delete from realtime_dad where day = '" + dt + "' and timezone = " + timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(dt).getTime());
                while (st.next()) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    mysqlSt.setString(2, st.getString(1).substring(11, 16));
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setString(5, "0");
                    mysqlSt.setInt(6, st.getInt(2));
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlSt, bigdataStatement, st);
        }
    }

    /**
     * Runs only with exactly three arguments (date, statement id, time zone) and a date that
     * DateUtil.getDay accepts; otherwise nothing happens.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0]))
                new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
