/*
 * Computes next-day device retention per server and tag value. For devices created the day before
 * the given day, it counts them, counts how many are active on the given day, and stores both with
 * their ratio under the creation day. Two read queries first fill and then update a map of
 * UserDayLeftBean keyed by server and tag. The map is then written as one batch after a queued
 * delete, with a single commit at the end.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDeviceSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_device_second_left_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timer = new TimeUtil();

        PreparedStatement insertStatement = null;

        PreparedStatement readStatement = null;

        PreparedStatement readStatement2 = null;

        ResultSet resultSet = null;

        ResultSet resultSet2 = null;

        // A negative count moves back, so createDay is one day before day. Written rows are dated
        // by createDay, not by day.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);

        try {
            String timezoneOffset = new BigDecimal(timezone.trim()).toPlainString();
            String logday_filter_sql;
            // Multi-timezone mode scans logday from day-1 to day+1 and keeps only events whose
            // eventtime lies inside the local day for this offset.
            if(is_multi_timezone.equals("true")){
                String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startMills = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endMills = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                logday_filter_sql = " logday >=" + prevDay + " and logday <=" + nextDay + " and eventtime >=" + startMills +
                        " and eventtime <=" + endMills + " ";
            }else{
                String date_str = day.replaceAll("-", "");
                logday_filter_sql = " logday = " + date_str + " ";
            }

            // First pass counts distinct devices created on createDay per server and tag, limited
            // to this offset, platform 0, channel '0' and nonzero servers. These groups are the
            // only ones that get written.
            String readSql = "select serverid, tagvalue, count(distinct deviceid) from tagtotalmaccreate where createDay = '" + createDay + "' and timezone = " + timezoneOffset +
                    " and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue";

            readStatement = getMysqlReadStatement(readSql);

            resultSet = readStatement.executeQuery();

            Map<String,UserDayLeftBean> userCreatedays = new HashMap<>();

            while (resultSet.next()) {
                Integer serverid = resultSet.getInt(1);
                // A null tag becomes UnknownUser here and in the second pass, so both passes build
                // the same key.
                String tagvalue = resultSet.getString(2) == null ? "UnknownUser" : resultSet.getString(2);
                // The key joins server and tag with "_" and is split again at its first "_" on
                // insert, so a tag containing "_" stays whole.
                String key = serverid + "_" + tagvalue;
                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(key);
                bean.setUserCreateNum(resultSet.getInt(3));

                userCreatedays.put(key, bean);
            }

            // Second pass keeps the same created devices only where device and server also appear
            // in realtime_activeuser under the day filter, then counts them per server and tag.
            String readSql2 = "select a.serverid, a.tagvalue, count(distinct a.deviceid) from " +
                    "(select distinct serverid, tagvalue, deviceid from tagtotalmaccreate where createDay = '" + createDay + "' and" +
                    " timezone = " + timezoneOffset + " and platform = 0 and serverid != 0 and channel = '0')a " +
                    "inner join (select distinct serverid, deviceid from realtime_activeuser where " + logday_filter_sql + ")b " +
                    "on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid, a.tagvalue";

            readStatement2 = getMysqlReadStatement(readSql2);

            resultSet2 = readStatement2.executeQuery();

            while (resultSet2.next()) {
                Integer serverid = resultSet2.getInt(1);
                String tagvalue = resultSet2.getString(2) == null ? "UnknownUser" : resultSet2.getString(2);
                UserDayLeftBean bean = userCreatedays.get(serverid + "_" + tagvalue);
                // A group missing from the first pass is skipped. A created group with no active
                // device keeps the login count and rate the bean starts with.
                if(bean!=null){
                    Integer deviceCreateNum = bean.getUserCreateNum();
                    Integer loginDeviceNum = resultSet2.getInt(3);
                    bean.setLoginUserNum(loginDeviceNum);
                    // E.g. 30 active out of 120 created gives 0.25 before
                    // ComputeUtil.retainFourDecimal.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(loginDeviceNum.floatValue()/deviceCreateNum.floatValue()));
                }
            }

            String insertSql = "insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, tagvalue, devicecreatenum, logindevicenum, device_left_rate) values " +
                    "(?," + timezoneOffset + ",?,0,0,?,?,?,?)";

            insertStatement = getMysqlStatement(insertSql);

            // Queued ahead of the insert rows, the delete clears createDay's server-level rows for
            // this offset, so a rerun replaces them.
            insertStatement.addBatch("delete from " + TABLE + " where day = '" + createDay + "' and timezone = " + timezoneOffset + " and platformid = 0 and channelid = 0 and serverid != 0" );

            // Rows carry createDay as their date, matching the delete above.
            Timestamp dayTime = new Timestamp(DateUtil.getDay(createDay).getTime());

            for (Map.Entry<String, UserDayLeftBean> entry : userCreatedays.entrySet()) {
                UserDayLeftBean value = entry.getValue();
                String[] serverKey = value.getId().split("_", 2);

                insertStatement.setTimestamp(1, dayTime);
                // The part before the first underscore is the server id, turned back into an int.
                insertStatement.setInt(2,Integer.parseInt(serverKey[0]));
                insertStatement.setString(3,serverKey[1]);
                insertStatement.setInt(4,value.getUserCreateNum());
                insertStatement.setInt(5, value.getLoginUserNum());
                insertStatement.setFloat(6, value.getDayLeft());

                insertStatement.addBatch();
            }

            // The delete and all rows go in one batch and one commit; an empty map leaves only the
            // delete.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, readStatement, readStatement2, resultSet, resultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly day, statementId and timezone with a parseable day; otherwise it returns
        // silently.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
