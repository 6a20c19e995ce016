/*
 * Computes retention for users created 1 to 29 days before the run day. For each creation day,
 * channel and platform (and tagvalue when ifornot_country is not "false") it counts new users and
 * how many of them appear in realtime_activeuser on the run day, then writes both counts and their
 * ratio to realtime_user_days_left. The creation range is read in eight windows of up to four
 * days, one MySQL query per window. Every window's rows join one insert batch that begins with a
 * delete of the day's rows, and a single commit ends it.
 */
package com.fennolor.bi.computev3.cover.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserDaysLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_user_days_left";
    /**
     * Together with the "+ 5" in the loop, caps the oldest creation day at 29 days before the run
     * day.
     */
    private static final int days = 24;
    /**
     * A window covers lowBound through lowBound + SeqNum, which is four days.
     */
    private static final int SeqNum = 3;

    public RealTimeUserDaysLeft() {
    }


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Throws NumberFormatException before any query if the timezone is not a number; the
        // timezone is concatenated straight into the SQL.
        requireNumeric(timezone);
        // Offset 0 passes day through the same helper as every other date built here, so all date
        // strings share its format.
        day = DateUtil.getFewDaysAgoString(day, 0);
        TimeUtil tu = new TimeUtil();

        PreparedStatement preInsertStatement = null;
        PreparedStatement preSelectStatement = null;
        ResultSet rs = null;

        try {
            String sqlDs = "";
            String sqlS = "";

            // Only the exact string "true" enables the exclusion; the join needs the user table
            // aliased as a, and sqlS must follow a where clause.
            if (remove_userid != null && remove_userid.equals("true")) {
                sqlDs = " left join remove_userid e on a.userid = e.userid and e.day >= '" +mOpenDate+ "' and e.usertype = 1 ";
                sqlS = " and e.userid is null ";
            }
            /**
             * step1:查询生命周期s数据
             */
            String mtSql = "";
            String logday = "";
            // The login filter compares logday as an unquoted yyyyMMdd number. Multi-timezone, or
            // a time_zone other than "20", reads logday from the day before to the day after and
            // keeps eventtime within the local day; otherwise only logday equal to the run day is
            // read.
            if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                String beginDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long minTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long maxTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                logday = " logday >=" + beginDay + " and logday <=" + endDay + " and eventtime >=" + minTimestamp + " and eventtime <=" + maxTimestamp + " ";
            } else {
                logday = day.replaceAll("-", "");
                logday = " logday = " + logday + " ";
            }

            /**
             * step2:查询结果进行整理
             */
            if (ifornot_country.equals("false")) {
                preInsertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,createday,usercreatenum,loginusernum,user_days_left) values (?," + timezone + ",0,?,?,?,?,?,?)");
                preInsertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid != 0");
                // Eight windows: lowBound runs 1, 5, 9, ..., 29 and upBound is lowBound + 3, so
                // the windows are days 1-4, 5-8, ..., 25-28, and the last, 29-32, is clipped to
                // 29-29.
                int flag = 8;
                for (int i = 0; i < flag; i++) {
                    int lowBound = 1 + i * 4;
                    int upBound = lowBound + SeqNum;
                    // Never true with these constants, since the largest lowBound is 29; it only
                    // matters if flag or days change.
                    if (lowBound > days + 5) continue;
                    if (upBound > days + 5) {
                        upBound = days + 5;
                    }
                    // beginDay is the newer bound (lowBound days back) and endDay the older one,
                    // hence createday >= endDay and <= beginDay.
                    String beginDay = DateUtil.getFewDaysAgoString(day, -lowBound);
                    String endDay = DateUtil.getFewDaysAgoString(day, -upBound);
                    // Each user gets the createday, channel and platform of their earliest logtime
                    // row, via group_concat ordered by logtime and its first comma field. New
                    // users are counted per group; the joined side counts those found in
                    // realtime_activeuser, and ifnull turns groups without logins into 0. Columns:
                    // createday, newuser, leftuser, channel, platform.
                    mtSql = "select a.createday, a.newuser, ifnull(b.leftuser, 0), a.channel, a.platform from (select createday, channel, platform, count(distinct a.userid) as newuser from (select userid, substring_index(group_concat(distinct createday order by logtime),',',1) as createday,  substring_index(group_concat(distinct channel order by logtime),',',1) as channel, substring_index(group_concat(distinct platform order by logtime),',',1) as platform from totalusercreate where createday>='" + endDay + "' and createday<='" + beginDay + "' and timezone=" + timezone + " and channel != '0' and platform != 0 group by userid)a" + sqlDs + " where 1 = 1" + sqlS + " group by createday, channel, platform)a left join (select a.mindt, a.channel, a.platform, count(distinct a.userid) leftuser from (select userid, substring_index(group_concat(distinct createday order by logtime),',',1) as mindt, substring_index(group_concat(distinct channel order by logtime),',',1) as channel, substring_index(group_concat(distinct platform order by logtime),',',1) as platform from totalusercreate where createday>='" + endDay + "' and createday<='" + beginDay + "' and timezone=" + timezone + " and channel != '0' and platform != 0 group by userid)a inner join (select distinct userid from realtime_activeuser where " + logday + ") b on a.userid = b.userid group by a.mindt, a.channel, a.platform)b on a.createday = b.mindt and a.channel = b.channel and a.platform = b.platform order by a.createday";
                    preSelectStatement = getMysqlReadStatement(mtSql);
                    rs = preSelectStatement.executeQuery();
                    Timestamp sqlTime = new Timestamp(DateUtil.getDay(day).getTime());
                    while (rs.next()) {
                        Integer userCreateNum = rs.getInt(2);
                        Integer loginUserNum = rs.getInt(3);
                        preInsertStatement.setTimestamp(1, sqlTime);
                        preInsertStatement.setInt(2, rs.getInt(4));
                        preInsertStatement.setInt(3, rs.getInt(5));
                        preInsertStatement.setString(4, rs.getString(1));
                        preInsertStatement.setInt(5, userCreateNum);
                        preInsertStatement.setInt(6, loginUserNum);
                        // Retention is loginusernum over usercreatenum; for example, 37 logins
                        // from 120 new users gives about 0.30833, which is passed through
                        // ComputeUtil.retainFourDecimal.
                        preInsertStatement.setFloat(7, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum.floatValue()));

                        preInsertStatement.addBatch();
                    }
                }
                // Runs the delete queued first, then the inserts from all eight windows, and
                // commits them together.
                preInsertStatement.executeBatch();
                preInsertStatement.getConnection().commit();
            } else {
                // Same flow with an extra tagvalue column, so every insert index from 5 on shifts
                // by one.
                preInsertStatement = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values (?," + timezone + ",0,?,?,?,?,?,?,?)");
                // The delete has no tagvalue condition, so it clears every tag's rows for the day
                // with serverid 0 and non-zero channel and platform.
                preInsertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = 0 and channelid != 0 and platformid != 0");
                int flag = 8;

                for (int i = 0; i < flag; i++) {
                    int lowBound = 1 + i * 4;
                    int upBound = lowBound + SeqNum;
                    if (lowBound > days + 5) continue;
                    if (upBound > days + 5) {
                        upBound = days + 5;
                    }
                    String beginDay = DateUtil.getFewDaysAgoString(day, -lowBound);
                    String endDay = DateUtil.getFewDaysAgoString(day, -upBound);

                    // Here createday, channel, platform and tagvalue come directly from
                    // tagtotalusercreate rows rather than from each user's earliest row, and the
                    // removal join is applied to that table itself. Result columns are createday,
                    // tagvalue, newuser, leftuser, channel, platform.
                    mtSql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.channel, a.platform from (select a.createday, a.channel, a.platform, tagvalue, count(distinct a.userid) as newuser from tagtotalusercreate a " + sqlDs
                            + " where a.createday>='" + endDay + "' and a.createday<='" + beginDay + "' and a.timezone = " + timezone + sqlS + " and a.platform != 0 and a.serverid = 0 and a.channel != '0' group by a.createday, a.channel, a.platform, tagvalue)a left join (select a.mindt, a.channel, a.platform, a.tagvalue, count(distinct a.userid) leftuser from (select distinct createday as mindt, userid, tagvalue, channel, platform from tagtotalusercreate where createday>='" + endDay + "' and createday<='" + beginDay + "' and timezone = " + timezone + " and serverid = 0 and channel != '0' and platform != 0)a inner join (select distinct userid from realtime_activeuser where " + logday + ") b on a.userid=b.userid group by a.mindt, a.channel, a.platform, a.tagvalue)b on a.createday = b.mindt and a.tagvalue = b.tagvalue and a.channel = b.channel and a.platform = b.platform order by a.createday";
                    preSelectStatement = getMysqlReadStatement(mtSql);
                    rs = preSelectStatement.executeQuery();

                    Timestamp sqlTime = new Timestamp(DateUtil.getDay(day).getTime());
                    while (rs.next()) {
                        Integer userCreateNum = rs.getInt(3);
                        Integer loginUserNum = rs.getInt(4);
                        preInsertStatement.setTimestamp(1, sqlTime);
                        preInsertStatement.setInt(2, rs.getInt(5));
                        preInsertStatement.setInt(3, rs.getInt(6));
                        preInsertStatement.setString(4, rs.getString(1));
                        preInsertStatement.setString(5, rs.getString(2));
                        preInsertStatement.setInt(6, userCreateNum);
                        preInsertStatement.setInt(7, loginUserNum);
                        preInsertStatement.setFloat(8, ComputeUtil.retainFourDecimal(loginUserNum.floatValue() / userCreateNum.floatValue()));
                        preInsertStatement.addBatch();
                    }
                }
                preInsertStatement.executeBatch();
                preInsertStatement.getConnection().commit();
            }

            LOGGER.info("end, useTime={}", tu.getTimeAndReset());

        } finally {
            closeAllConnection(preInsertStatement, preSelectStatement, rs);
        }

    }


    private static void requireNumeric(String value) {
        // The parsed value is discarded and only the exception matters; the SQL still uses the
        // untrimmed string.
        new BigDecimal(value.trim());
    }


    /**
     * Nothing runs unless exactly three arguments are given and DateUtil.getDay can parse the day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && null != DateUtil.getDay(args[0])) {
            RealTimeUserDaysLeft rrate = new RealTimeUserDaysLeft();
            rrate.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
