/*
 * Counts, for one day and timezone, how many distinct devices were first active in each
 * five-minute slot, and writes the counts to realtime_dad. Each device's earliest logtime is taken
 * from dayuseractive for that day and timezone. The device is then bucketed into a slot, and
 * listed devices may be excluded. The inherited ifornot_spark flag chooses a per-tag query, and
 * within it ifornot_country chooses between real tag values from devicetag and one fixed label.
 * The result rows then replace the day's totals rows through a single committed batch.
 */
package com.fennolor.bi.computev3.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateStr, String connName, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, connName, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statementMysql = null;
        Statement statement = null;
        ResultSet resultSet = null;
        try {
            String where_id = "";
            String where_idSQL = "";
            // The exclusion is only applied when adid_deviceid_num is set. When it is null, both
            // fragments stay empty and every device counts.
            if (adid_deviceid_num != null) {
                where_idSQL = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
                // The left join plus the is-null test keeps only devices that have no matching row
                // in remove_deviceid_kudu with devicetype 1. It acts on the outer query, after the
                // first-activity subquery.
                where_id = " where c.deviceid is null ";
            }

            statement = getBigDataStatement(connName);
            if (ifornot_spark.equals("1")) {
                String tagvalue;
                String sql;
                // When ifornot_country is "true", devices are joined to their devicetag values.
                // Otherwise every device gets the literal tag nation, giving one tag row per slot.
                if (ifornot_country.equals("true")) {
                    tagvalue = " b.tagvalue as tag ";
                    sql = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + dateStr + "') as b on a.deviceid = b.id ";
                } else {
                    tagvalue = " 'nation' as tag ";
                    sql = "";
                }
                // Columns come back as slot, count, tag, which is why the loop reads the tag from
                // column 3 and the count from column 2.
                resultSet = statement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, count(distinct a.deviceid), tag from (select min(logtime) as logtime, " + tagvalue + ", deviceid from dayuseractive a " + sql + " where dt = '" + dateStr + "' and timezone = " + timeZone + "  group by tag, deviceid) a" + where_idSQL + where_id + " group by fiveMinute, tag");

                statementMysql = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?," + timeZone + ",?,0,0,0,?,?)");
                statementMysql.addBatch("delete from realtime_dad where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    // HH:mm is taken from the slot string, so 21:15:00 is stored as 21:15.
                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    // Tag is read from the third column, matching the select order above.
                    statementMysql.setString(3, resultSet.getString(3));

                    // The count sits in the second column of this query.
                    statementMysql.setInt(4, resultSet.getInt(2));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            } else {
                // In the untagged query, the minimum logtime per device puts each device in one
                // slot, and the same exclusion fragments apply when set.
                resultSet = statement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, count(distinct a.deviceid) from (select min(logtime) as logtime, deviceid from dayuseractive where dt = '" + dateStr + "' and timezone = " + timeZone + "  group by deviceid) a" + where_idSQL + where_id + " group by fiveMinute");

                statementMysql = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?," + timeZone + ",?,0,0,0,?)");
                // The delete runs ahead of the inserts in the batch, so re-running the day
                // replaces the zero-id rows rather than adding to them.
                statementMysql.addBatch("delete from realtime_dad where day = '" + dateStr + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid = 0");
                Timestamp ts = new Timestamp(DateUtil.getDay(dateStr).getTime());
                while (resultSet.next()) {
                    statementMysql.setTimestamp(1, ts);

                    statementMysql.setString(2, resultSet.getString(1).substring(11, 16));

                    statementMysql.setInt(3, resultSet.getInt(2));
                    statementMysql.addBatch();
                }
                statementMysql.executeBatch();
                statementMysql.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            closeAllConnection(statementMysql, statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // With anything other than three arguments and a valid date, no query is run.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String cls = args[0];//日期
            String key = args[1];//大数据的key
            String timezone = args[2];//时区
            new RealTimeDad().selectAndInsertMysql(cls, key, timezone);
        }
    }
}
