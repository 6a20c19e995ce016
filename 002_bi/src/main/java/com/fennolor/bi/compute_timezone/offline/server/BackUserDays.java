/*
 * Computes, for each server, how many of the day's active users are returning users over 7-, 14-
 * and 30-day windows, and how many of those are VIP players. Each window is handled by
 * getBackUserInfo, which runs four grouped queries on the big-data connection and merges them by
 * server id into BackUserDTO objects. selectAndInsertMysql then writes each window's map to its
 * own MySQL table. Each table write first deletes that day's server-level rows and then inserts
 * the new ones in one batch.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 7/14/30天回流用户和回流付费用户--server
 */
public class BackUserDays extends SQLBase {
    /**
     * Logger name shared by the calculation jobs in this package, so their start and end lines go
     * to one log.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdataConId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                day, bigdataConId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        PreparedStatement insertMysql7 = null;
        PreparedStatement insertMysql14 = null;
        PreparedStatement insertMysql30 = null;
        // Midnight of the requested day, used as the day column for every row in all three tables.
        Timestamp daytime = new Timestamp(DateUtil.getDay(day).getTime());
        try {
            //获取大数据连接
            bigDataStatement = getBigDataStatement(bigdataConId);

            // All three windows are queried before any table is written, so a query failure leaves
            // every table unchanged.
            Map<String, BackUserDTO> ret7 = getBackUserInfo(bigDataStatement, bigDataResultSet,
                    day, -7, timezone);
            Map<String, BackUserDTO> ret14 = getBackUserInfo(bigDataStatement, bigDataResultSet,
                    day, -14, timezone);
            Map<String, BackUserDTO> ret30 = getBackUserInfo(bigDataStatement, bigDataResultSet,
                    day, -30, timezone);
            if (null == ret7 && null == ret7 && null == ret30) {
                LOGGER.info("result is empty, skip!");
                return;
            }
            // Each window is written on its own: a null or empty map skips its table, and that
            // table keeps whatever rows it already had for this day.
            if (null != ret7 && !ret7.isEmpty()) {
                // The timezone is inlined into the SQL text and platformid/channelid are fixed to
                // '0', leaving eight placeholders: 1 day, 2 server id, 3–6 counts, 7–8 rates.
                insertMysql7 = getMysqlStatement("insert into back_user_7day (day,timezone,serverid,platformid,channelid," +
                        "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?," + timezone + ",?,'0','0',?,?,?,?,?,?)");
                // The delete is queued ahead of the inserts and uses the same server-level filter
                // (serverid != '0', platform and channel '0', this timezone), so rerunning a day
                // replaces its rows instead of adding duplicates.
                insertMysql7.addBatch("delete from back_user_7day where day = '" + day + "' and serverid !='0' and platformid = '0' and channelid='0' and timezone=" + timezone + "");
                for (Map.Entry<String, BackUserDTO> entry : ret7.entrySet()) {
                    insertMysql7.setTimestamp(1, daytime);
                    insertMysql7.setString(2, entry.getKey());
                    insertMysql7.setInt(3, entry.getValue().getDayUserActive());
                    insertMysql7.setInt(4, entry.getValue().getDayBackUser());
                    insertMysql7.setInt(5, entry.getValue().getDayVipUserActive());
                    insertMysql7.setInt(6, entry.getValue().getDayVipBackUser());
                    // Rates come from the DTO, which derives them from the counts set just above.
                    insertMysql7.setDouble(7, entry.getValue().getDayBackRate());
                    insertMysql7.setDouble(8, entry.getValue().getDayVipBackRate());
                    insertMysql7.addBatch();
                }
                insertMysql7.executeBatch();
                // Commits after each table, so a failure while writing the 14-day table leaves the
                // 7-day rows already committed.
                insertMysql7.getConnection().commit();
            }

            // Same delete-then-insert sequence as the 7-day block, aimed at the 14-day table.
            if (null != ret14 && !ret14.isEmpty()) {
                insertMysql14 = getMysqlStatement("insert into back_user_14day (day,timezone,serverid,platformid,channelid," +
                        "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?," + timezone + ",?,'0','0',?,?,?,?,?,?)");
                insertMysql14.addBatch("delete from back_user_14day where day = '" + day + "' and serverid !='0' and platformid = '0' and channelid='0' and timezone=" + timezone + "");
                for (Map.Entry<String, BackUserDTO> entry : ret14.entrySet()) {
                    insertMysql14.setTimestamp(1, daytime);
                    insertMysql14.setString(2, entry.getKey());
                    insertMysql14.setInt(3, entry.getValue().getDayUserActive());
                    insertMysql14.setInt(4, entry.getValue().getDayBackUser());
                    insertMysql14.setInt(5, entry.getValue().getDayVipUserActive());
                    insertMysql14.setInt(6, entry.getValue().getDayVipBackUser());
                    insertMysql14.setDouble(7, entry.getValue().getDayBackRate());
                    insertMysql14.setDouble(8, entry.getValue().getDayVipBackRate());
                    insertMysql14.addBatch();
                }
                insertMysql14.executeBatch();
                insertMysql14.getConnection().commit();
            }

            // Same sequence again for the 30-day table.
            if (null != ret30 && !ret30.isEmpty()) {
                insertMysql30 = getMysqlStatement("insert into back_user_30day (day,timezone,serverid,platformid,channelid," +
                        "activeuser,backuser,activevipuser,backvipuser,backrate,backviprate) values (?," + timezone + ",?,'0','0',?,?,?,?,?,?)");
                insertMysql30.addBatch("delete from back_user_30day where day = '" + day + "' and serverid !='0' and platformid = '0' and channelid='0' and timezone=" + timezone + "");
                for (Map.Entry<String, BackUserDTO> entry : ret30.entrySet()) {
                    insertMysql30.setTimestamp(1, daytime);
                    insertMysql30.setString(2, entry.getKey());
                    insertMysql30.setInt(3, entry.getValue().getDayUserActive());
                    insertMysql30.setInt(4, entry.getValue().getDayBackUser());
                    insertMysql30.setInt(5, entry.getValue().getDayVipUserActive());
                    insertMysql30.setInt(6, entry.getValue().getDayVipBackUser());
                    insertMysql30.setDouble(7, entry.getValue().getDayBackRate());
                    insertMysql30.setDouble(8, entry.getValue().getDayVipBackRate());
                    insertMysql30.addBatch();
                }
                insertMysql30.executeBatch();
                insertMysql30.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

        } finally {
            // The caller's bigDataResultSet is still null here, because getBackUserInfo only
            // reassigns its own copy of the parameter; each result set is closed inside that
            // method.
            closeAllConnection(insertMysql7, insertMysql14, insertMysql30, bigDataStatement, bigDataResultSet);
        }
    }


    /**
     * Builds one window's per-server counts by running four queries in turn on the shared
     * statement, adding each result to a map keyed by server id. It returns null when the window's
     * cutoff day is earlier than the opening date. A server that appears only in a later query
     * still gets an entry, and its earlier counts stay at zero.
     */
    private Map<String, BackUserDTO> getBackUserInfo(Statement bigDataStatement, ResultSet bigDataResultSet,
                                                     String day, int awayDays, String timezone) throws SQLException {
        // Cutoff day for the window, e.g. awayDays -7 gives the day shifted seven days back;
        // windows reaching before the opening date yield null rather than an empty map.
        String cutoffDay = DateUtil.getFewDaysAgoString(day, awayDays);
        if (!DateUtil.isOpenedDate(cutoffDay)) {
            return null;
        }
        Map<String, BackUserDTO> userRets = new HashMap<>();
        // Partition of the last-login snapshot taken one day before the target day, so it holds
        // each user's last login before today's activity.
        String actiyeDay = DateUtil.getFewDaysAgoString(day, -1);
        // Upper dt bound for VIP upgrade partitions, one day past the target day; endTime below
        // trims it back to the end of the target day.
        String vipLastDay = DateUtil.getFewDaysAgoString(day, 1);
        // Last moment of the cutoff day; a user whose snapshot last login falls before this counts
        // as having been away for the window.
        String totalTmLastDay = DateUtil.getFewDaysAgoString(day, awayDays) + " 23:59:59";

        TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
        // End of the target day converted in the given timezone, compared against eventtime in the
        // VIP queries.
        long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);

        //活跃用户
        String totalSql = "select serverid,count(distinct userid) from dayuseractive where dt = '" + day + "' and timezone="+timezone+"  group by serverid;";
        // Distinct active users per server on the target day.
        bigDataResultSet = bigDataStatement.executeQuery(totalSql);
        // Get-or-create by server id; the same pattern in each loop below lets the four queries
        // fill one DTO per server in any order.
        while (bigDataResultSet.next()) {
            String sid = bigDataResultSet.getString(1);
            BackUserDTO cur = userRets.get(sid);
            if (null == cur) {
                cur = new BackUserDTO();
                userRets.put(sid, cur);
            }
            cur.setDayUserActive(bigDataResultSet.getInt(2));
        }
        // Closed and cleared before the statement is reused for the next query.
        bigDataResultSet.close();
        bigDataResultSet = null;

        //第n天回流用户
        String userBack = "select a.serverid,count(distinct a.userid) from "
                + "(select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone="+timezone+") as a join "
                + "(select distinct serverid,userid from totaluserlastlogin where dt = '" + actiyeDay + "' and timezone="+timezone+" " +
                "and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<'" + totalTmLastDay + "') b "
                + "on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;";
        // Returning users: active today and, per the snapshot, last logged in on the cutoff day or
        // earlier (only server-level snapshot rows with platform 0 and channel '0').
        bigDataResultSet = bigDataStatement.executeQuery(userBack);
        while (bigDataResultSet.next()) {
            String sid = bigDataResultSet.getString(1);
            BackUserDTO cur = userRets.get(sid);
            if (null == cur) {
                cur = new BackUserDTO();
                userRets.put(sid, cur);
            }
            cur.setDayBackUser(bigDataResultSet.getInt(2));
        }
        bigDataResultSet.close();
        bigDataResultSet = null;

        //当天VIP活跃用户
        String paybackTotal = "select a.serverid,count(distinct a.userid) from "
                + "(select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone="+timezone+") as a join "
                + "(select distinct serverid,userid from viplevelup where dt>='" + mOpenDate + "' and dt<='" + vipLastDay
                + "' and  eventtime <= " + endTime + " and afterlevel>0) b "
                + "on a.userid = b.userid and a.serverid = b.serverid group by a.serverid;";
        // VIP active users: active today and having any upgrade to a level above 0 from the
        // inherited mOpenDate up to the end of the target day.
        bigDataResultSet = bigDataStatement.executeQuery(paybackTotal);
        while (bigDataResultSet.next()) {
            String sid = bigDataResultSet.getString(1);
            BackUserDTO cur = userRets.get(sid);
            if (null == cur) {
                cur = new BackUserDTO();
                userRets.put(sid, cur);
            }
            cur.setDayVipUserActive(bigDataResultSet.getInt(2));
        }
        bigDataResultSet.close();
        bigDataResultSet = null;

        //第n天回流付费用户
        String paybackTotal2 = "select a.serverid,count(distinct a.userid) from "
                + "(select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone="+timezone+") as a join "
                + "(select distinct serverid,userid from totaluserlastlogin where dt = '" + actiyeDay + "' and timezone="+timezone+" " +
                "and serverid > 0 and platform = 0 and channel ='0' and lastlogintime<='" + totalTmLastDay + "') b "
                + "on a.userid = b.userid and a.serverid = b.serverid  join (select distinct serverid,userid from viplevelup "
                + "where dt>='" + mOpenDate + "' and dt<='" + vipLastDay + "' and afterlevel>0 and eventtime <= " + endTime + ") c "
                + "on a.userid = c.userid and a.serverid = c.serverid group by a.serverid;";
        // VIP returning users: the same returning-user join as above, further joined with the VIP
        // upgrade set, so only users in both sets are counted.
        bigDataResultSet = bigDataStatement.executeQuery(paybackTotal2);
        while (bigDataResultSet.next()) {
            String sid = bigDataResultSet.getString(1);
            BackUserDTO cur = userRets.get(sid);
            if (null == cur) {
                cur = new BackUserDTO();
                userRets.put(sid, cur);
            }
            cur.setDayVipBackUser(bigDataResultSet.getInt(2));
        }
        bigDataResultSet.close();
        bigDataResultSet = null;

        return userRets;
    }


    /**
     * Runs only with exactly three arguments (day, big-data connection id, timezone) and a day
     * that DateUtil parses; otherwise it does nothing.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            Date day = DateUtil.getDay(args[0]);
            if (null != day) {
                BackUserDays backuser = new BackUserDays();
                backuser.selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }

    /**
     * Per-server counts for one window; every count starts at 0, so a server missing from a query
     * reports zero for that metric.
     */
    private static final class BackUserDTO {
        private int dayUserActive = 0;
        private int dayBackUser = 0;
        private int dayVipUserActive = 0;
        private int dayVipBackUser = 0;

        public BackUserDTO() {
        }

        public int getDayUserActive() {
            return dayUserActive;
        }

        public void setDayUserActive(int dayUserActive) {
            this.dayUserActive = dayUserActive;
        }

        public int getDayBackUser() {
            return dayBackUser;
        }

        public void setDayBackUser(int dayBackUser) {
            this.dayBackUser = dayBackUser;
        }

        public int getDayVipUserActive() {
            return dayVipUserActive;
        }

        public void setDayVipUserActive(int dayVipUserActive) {
            this.dayVipUserActive = dayVipUserActive;
        }

        public int getDayVipBackUser() {
            return dayVipBackUser;
        }

        public void setDayVipBackUser(int dayVipBackUser) {
            this.dayVipBackUser = dayVipBackUser;
        }

        public double getDayBackRate() {
            // Example: 30 returning out of 120 active gives 0.25; 0 active gives 0 instead of
            // dividing by zero.
            return dayUserActive == 0 ? 0 : dayBackUser * 1.0 / dayUserActive;
        }

        public double getDayVipBackRate() {
            // Same ratio for VIP players, e.g. 5 VIP returning of 20 VIP active gives 0.25.
            return dayVipUserActive == 0 ? 0 : dayVipBackUser * 1.0 / dayVipUserActive;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("BackUserDTO [dayUserActive=");
            builder.append(dayUserActive);
            builder.append(", dayBackUser=");
            builder.append(dayBackUser);
            builder.append(", dayVipUserActive=");
            builder.append(dayVipUserActive);
            builder.append(", dayVipBackUser=");
            builder.append(dayVipBackUser);
            builder.append("]");
            return builder.toString();
        }
    }
}
