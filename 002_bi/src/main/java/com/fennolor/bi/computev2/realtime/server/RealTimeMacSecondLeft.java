/*
 * Computes per-server device retention: devices first created on a server one day before the given
 * day, how many of them are active on the given day, and the resulting value, all written to
 * realtime_mac_second_left. Both counts come from one of three table layouts chosen at run time:
 * tagtotalmaccreate when ComputeUtil.country30Left() is true, otherwise totalmaccreate, or
 * totalmaccreate_server when realtime_compute_byHour is "true". The two counts are merged per
 * server in a UserDayLeftBean map. Old rows for the cohort day are then deleted, and one row per
 * server is batch-inserted and committed.
 */
package com.fennolor.bi.computev2.realtime.server;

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

public class RealTimeMacSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is concatenated into every query and the insert template, so it is validated
        // before any of them is built; null passes unchecked.
        requireNumericTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectMacCreateStatement = null;
        PreparedStatement selectActiveDevStatement = null;
        ResultSet selectMacCreateResult = null;
        ResultSet selectActiveDevResult = null;

        // Cohort day one day before day; the multi-timezone branch uses -1 as its lower logday
        // bound, which fixes the direction. The stored day and the delete filter use this value.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);
        try {

            String timeCondition = "";
            // logday is widened one day each way to catch partitions that straddle the local day,
            // then eventtime trims to day's 00:00:00 through 23:59:59 in timezone. Every query
            // below aliases realtime_activeuser as a so the prefixed columns resolve.
            if (is_multi_timezone.equals("true")) {
                String logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logdayNext = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startEventTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endEventTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeCondition = " a.logday >=" + logday + " and a.logday <=" + logdayNext + " and a.eventtime >=" + startEventTime + " and a.eventtime <=" + endEventTime + " ";
            } else {
                String logday = day.replaceAll("-", "");
                timeCondition = " a.logday = " + logday + " ";
            }

            String selectMacCreateSql = "";
            ComputeUtil computeUtil = new ComputeUtil();
            // This source takes only createDay as a parameter and carries its own platform,
            // serverid and channel filters. No exclusion of earlier creations is done here.
            if (computeUtil.country30Left()) {
                selectMacCreateSql = "select serverid, count(distinct deviceid) from tagtotalmaccreate where createDay = ? and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid";
                selectMacCreateStatement = getMysqlReadStatement(selectMacCreateSql);
                selectMacCreateStatement.setString(1, createDay);
            } else {
                // The self left join keeps a device only if it has no row on the same server in
                // this timezone with an earlier createDay. A device that appears again on a server
                // it had already joined is not counted as new. Both placeholders get createDay:
                // the first bounds b, the second selects t.
                selectMacCreateSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and t.serverid = b.serverid and b.timezone = "
                        + timezone + " and b.createDay < ? where t.createDay = ? and t.timezone = " + timezone + " and b.deviceid is null group by t.serverid";
                // Swaps in totalmaccreate_server with the same query shape, so the two-parameter
                // binding below still applies.
                if ("true".equals(realtime_compute_byHour)) {
                    selectMacCreateSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate_server t left join totalmaccreate_server b on t.deviceid = b.deviceid and t.serverid = b.serverid and b.timezone = "
                            + timezone + " and b.createDay < ? where t.createDay = ? and t.timezone = " + timezone + " and b.deviceid is null group by t.serverid";
                }
                selectMacCreateStatement = getMysqlReadStatement(selectMacCreateSql);
                selectMacCreateStatement.setString(1, createDay);
                selectMacCreateStatement.setString(2, createDay);
            }

            // Whichever branch ran, the statement has all its placeholders bound by this point.
            selectMacCreateResult = selectMacCreateStatement.executeQuery();

            Map<String, UserDayLeftBean> userdayLeftMap = new HashMap<>();
            // 将查询结果中的新增设备数按服务器加入到字典userdayLeftMap中
            ComputeUtil.computeLeftUserCreateNum(selectMacCreateResult, userdayLeftMap);


            String selectActiveDevSql = "";
            if (computeUtil.country30Left()) {
                // Matching on both deviceid and serverid means a device counts only when it is
                // active on the server where it was created.
                selectActiveDevSql = "select a.serverid, count(distinct a.deviceid) from "
                        + "(select distinct serverid, deviceid from tagtotalmaccreate where createDay = ? and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0')a"
                        + " inner join (select distinct serverid, deviceid from realtime_activeuser a where " + timeCondition + " )b "
                        + "on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid";
                selectActiveDevStatement = getMysqlReadStatement(selectActiveDevSql);
                selectActiveDevStatement.setString(1, createDay);
            } else {
                // b must match (created on createDay on this server) and c must not (no earlier
                // creation on it). This applies the same new-device rule as the count above, so
                // every device counted as active also meets it. Placeholder order is b's
                // createDay, then c's.
                selectActiveDevSql = "select a.serverid,count(distinct a.deviceid) from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = "
                        + timezone + " left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = "
                        + timezone + " where " + timeCondition + " and b.deviceid is not null and c.deviceid is null group by a.serverid";
                if ("true".equals(realtime_compute_byHour)) {
                    selectActiveDevSql = "select a.serverid,count(distinct a.deviceid) from realtime_activeuser a left join totalmaccreate_server b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = "
                            + timezone + " left join totalmaccreate_server c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = "
                            + timezone + " where " + timeCondition + " and b.deviceid is not null and c.deviceid is null group by a.serverid";
                }
                selectActiveDevStatement = getMysqlReadStatement(selectActiveDevSql);
                selectActiveDevStatement.setString(1, createDay);
                selectActiveDevStatement.setString(2, createDay);
            }

            selectActiveDevResult = selectActiveDevStatement.executeQuery();
            // Adds each server's active-device count to the bean created from the first query's
            // result for that server.
            ComputeUtil.computeLeftLoginUserNum(selectActiveDevResult, userdayLeftMap);

            // channelid and platformid are written as '0' literals, matching the filter of the
            // delete that follows.
            insertStatement = getMysqlStatement("insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_second_left) values (?," + timezone + ",?,'0','0',?,?,?)");
            // Deleting the cohort day's earlier rows first means a rerun for the same day replaces
            // them instead of duplicating them.
            insertStatement.execute("delete from " + TABLE + " where day = '" + createDay + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ");

            java.sql.Timestamp calsDay = new Timestamp(DateUtil.getDay(createDay).getTime());

            for (Map.Entry<String, UserDayLeftBean> map : userdayLeftMap.entrySet()) {
                UserDayLeftBean bean = map.getValue();
                insertStatement.setTimestamp(1, calsDay);
                insertStatement.setString(2, bean.getId());
                insertStatement.setInt(3, bean.getUserCreateNum());
                insertStatement.setInt(4, bean.getLoginUserNum());
                // The day-left value comes from the bean after both counts have been merged into
                // it.
                insertStatement.setFloat(5, bean.getDayLeft());
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();

            // The commit is reached only if both queries and the batch succeed; the finally block
            // still closes all five resources on failure.
            insertStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, selectMacCreateStatement, selectActiveDevStatement, selectMacCreateResult, selectActiveDevResult);
        }

    }

    /**
     * Validation is a BigDecimal parse, so offsets such as -8 or 5.5 pass. Non-numeric text raises
     * IllegalArgumentException wrapping the NumberFormatException.
     */
    private static void requireNumericTimezone(String timezone) {
        if (timezone == null) {
            return;
        }
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeMacSecondLeft realTimeMacSecondLeft = new RealTimeMacSecondLeft();
        realTimeMacSecondLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
