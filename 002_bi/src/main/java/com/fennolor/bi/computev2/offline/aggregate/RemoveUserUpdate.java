/*
 * Promotes users already listed as usertype 1 in remove_userid_kudu to usertype 2 when they show
 * up, for the given day, in addcash_view or payuser, and optionally in popularityflow above a
 * threshold or in stage at a minimum stage. It then mirrors the affected partitions into the MySQL
 * remove_userid table. The single method runs in order: it builds a dt filter, then runs up to
 * three select-then-upsert rounds that feed one shared dtSet. Last, it reads back every usertype 2
 * row in those dt values and batch-upserts them into MySQL.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 付费用户、额外活跃用户 入库
 *
 */
public class RemoveUserUpdate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 更新白名单，剔除付费用户、额外活跃用户
     *
     * @param day 表里的日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil useTime = new TimeUtil();
        Statement statement = null;
        Statement bigDataStatement = null;
        PreparedStatement preparedStatement = null;
        ResultSet r = null;
        ResultSet r2 = null;
        ResultSet r3 = null;
        try {
            // The flag must equal the string "true" exactly. Any other value, null included,
            // returns before any statement is opened, and the finally block still runs.
            if (!"true".equals(workRoomUpate)) {
                // 无需白名单
                return;
            }
            String dayDT;// 日志的dt查询 dt>x and dt<y and eventtime>x and eventtime<y
            //查询日志的时间范围
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) { // 多时区或者日志时区不为20
                String day2 = DateUtil.getFewDaysAgoString(day, 1);//day+1
                String dayBefore = DateUtil.getFewDaysAgoString(day, -1);//day-1
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);//query日志起始时间戳
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);//query日志结束时间戳
                dayDT = " dt >= '" + dayBefore + "' and dt <= '" + day2 + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
            } else {
                dayDT = " dt = '" + day + "' ";
            }
            // Spliced as a literal column into every select, so each upserted row gets usertype 2
            // and updateday day. It keeps its original dt, timezone, userid, deviceid and
            // usersource.
            int uploadPower = 2; // 付费
            // This set holds column 1 of each result, which is b.dt, so it
            // collects the dt values touched.
            HashSet<String> dtSet = new HashSet<String>(); // 记录涉及的dt
            // The statement for the fixed id "3" runs the upserts and the final read. The one
            // chosen by statementId runs the selects that collect dt values.
            bigDataStatement = getBigDataStatement("3");
            statement = getBigDataStatement(statementId);
            // 付费用户
            String sql = " select distinct b.dt, b.timezone, b.userid, b.deviceid, " + uploadPower + ", b.usersource,'" + day + "'"
                    + " from "
                    + " (select distinct userid from addcash_view where " + dayDT
                    + " union all select distinct userid from payuser where dt >= '" + mOpenDate + "')a"
                    + " inner join (select * from remove_userid_kudu where dt >= '" + mOpenDate + "' and usertype = 1)b on a.userid = b.userid";
            // The select runs the same SQL string before the upsert, while the rows are still
            // usertype 1, so the dt values gathered match the rows the upsert then rewrites. Both
            // run before the next block reassigns sql.
            r = statement.executeQuery(sql);
            while (r.next()) {
                dtSet.add(r.getString(1));
            }
            bigDataStatement.execute("upsert into remove_userid_kudu (dt, timezone, userid, deviceid, usertype, usersource, updateday) " + sql);
            // reputation_stand must split on "|" into exactly two parts, repu_id then a threshold.
            // For "5|100", users with repu_id 5 and cur_value above 100 (not equal) that day
            // qualify. A non-numeric part makes parseInt throw and ends the run.
            if (reputation_stand != null && !reputation_stand.isEmpty() && reputation_stand.split("\\|").length == 2) {
                int repu_id = 0;
                int cur_value = 0;
                repu_id = Integer.parseInt(reputation_stand.split("\\|")[0]);
                cur_value = Integer.parseInt(reputation_stand.split("\\|")[1]);
                // 额外活跃用户
                sql = " select distinct b.dt, b.timezone, b.userid, b.deviceid, " + uploadPower + ", b.usersource, '" + day + "'"
                        + " from (select distinct userid from popularityflow where " + dayDT + " and repu_id = " + repu_id + " and cur_value > " + cur_value + " )a "
                        + " inner join (select * from remove_userid_kudu where dt >= '" + mOpenDate + "' and usertype = 1)b on a.userid = b.userid";
                r2 = statement.executeQuery(sql);
                while (r2.next()) {
                    dtSet.add(r2.getString(1));
                }
                bigDataStatement.execute("upsert into remove_userid_kudu (dt, timezone, userid, deviceid, usertype, usersource, updateday) " + sql);
            }
            // userStage goes in unquoted as a lower bound, so "10" selects users with a stage row
            // for the day at stage 10 or higher.
            if (userStage != null && !userStage.isEmpty()) {
                // 额外活跃用户：阶段达到userStage的玩家
                sql = " select distinct b.dt, b.timezone, b.userid, b.deviceid, " + uploadPower + ", b.usersource, '" + day + "'"
                        + " from (select distinct userid from stage where " + dayDT + " and stageid >= " + userStage + ")a "
                        + " inner join (select * from remove_userid_kudu where dt >= '" + mOpenDate + "' and usertype = 1)b on a.userid = b.userid";
                r3 = statement.executeQuery(sql);
                while (r3.next()) {
                    dtSet.add(r3.getString(1));
                }
                bigDataStatement.execute("upsert into remove_userid_kudu (dt, timezone, userid, deviceid, usertype, usersource, updateday) " + sql);
            }
            // An empty dtSet means no round matched any row, so MySQL is left as it is. The guard
            // also keeps the trim below from running on an empty builder.
            if (!dtSet.isEmpty()) {
                // 读取这些dt下已标记的用户
                StringBuilder sb = new StringBuilder();
                for (String dt : dtSet) {
                    sb.append(escapeLiteral(dt)).append("','");
                }
                // Each dt is followed by "','" and the last three characters are cut. For {A, B}
                // the builder holds A','B',' and dts becomes ('A','B').
                String dts = "('" + sb.substring(0, sb.length() - 3) + "')";
                // Reads every usertype 2 row in those partitions, not only the ones upgraded now,
                // so earlier upgrades in the same dt are written again.
                r = bigDataStatement.executeQuery("select distinct dt, timezone, userid, deviceid, usertype, usersource, updateday from remove_userid_kudu where dt in " + dts + " and usertype = 2");
                // 更新数据库白名单
                preparedStatement = getMysqlStatement("insert into remove_userid (day, timezone, userid, deviceid, usertype, usersource, updateday) values (?,?,?,?,?,?,?) on duplicate key update day=values(day), timezone=values(timezone), deviceid=values(deviceid), usertype=values(usertype), usersource=values(usersource), updateday=values(updateday)");
                while (r.next()) {
                    preparedStatement.setString(1, r.getString(1));
                    preparedStatement.setInt(2, r.getInt(2));
                    preparedStatement.setString(3, r.getString(3));
                    preparedStatement.setString(4, r.getString(4));
                    preparedStatement.setInt(5, r.getInt(5));
                    preparedStatement.setInt(6, r.getInt(6));
                    preparedStatement.setString(7, r.getString(7));
                    preparedStatement.addBatch();
                }
                preparedStatement.executeBatch();
                preparedStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", useTime.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatement, bigDataStatement, statement, r, r2, r3);
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslash added for a quote is not
     * doubled again: a'b becomes a\'b, and a\b becomes a\\b. A null dt becomes an empty literal
     * instead of throwing.
     */
    private static String escapeLiteral(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Runs only with exactly three arguments (day, statementId, timezone) and a first argument
     * that DateUtil.getDay accepts; otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            String day = args[0];
            String statementId = args[1];
            String timezone = args[2];
            RemoveUserUpdate removeUserUpdate = new RemoveUserUpdate();
            removeUserUpdate.selectAndInsertMysql(day, statementId, timezone);
        }
    }
}
