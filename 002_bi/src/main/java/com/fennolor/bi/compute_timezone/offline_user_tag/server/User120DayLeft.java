/*
 * Counts, per server and tag in one time zone, users created on one day and active on a later day,
 * and writes the counts and the rate to MySQL. Two big-data queries fill one shared map, with
 * creation counts first and active counts second. The map's entries then go into a single batch
 * that begins with a delete of the creation day's earlier rows, and a commit follows the batch.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes 120-day retention per server and tag: users created 119 days before day and active on
 * day.
 */
public class User120DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigDataLabel, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataLabel, timeZone);
        // Runs before any SQL is built because timeZone goes into every statement as bare text;
        // non-numeric text fails with IllegalArgumentException, and null fails with the
        // NullPointerException from the BigDecimal constructor.
        checkTimeZone(timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        Statement stmtTBase = null;
        ResultSet rsCreate = null;
        ResultSet rsLeft = null;
        // A -119 offset makes the creation day and day the 1st and 120th days, e.g. day 2025-01-30
        // gives creation day 2024-10-03.
        String nowDay = DateUtil.getFewDaysAgoString(day, -119);
        try {
            stmtTBase = getBigDataStatement(bigDataLabel);

            String sql = "select serverid, tagvalue, count(distinct userid) from tagtotalusercreate " +
                    "where dt = '" + nowDay + "' and timezone = " + timeZone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue";
            rsCreate = stmtTBase.executeQuery(sql);
            Map<String, UserDayLeftBean> map = new HashMap<>();
            // This map is the only state shared by the two ComputeUtil calls, and its entries are
            // what get written below.
            ComputeUtil.computeLeftUserCreateNumById(rsCreate, map);

            // Created users come from totalusercreate and are matched to the day's active rows on
            // both user and server; the null filter drops unmatched users, so the left join acts
            // as an inner join and the tag comes from the active row.
            sql = "select a.serverid,b.tagvalue,count(distinct a.userid) from " +
                    "(select distinct serverid, userid from totalusercreate where dt = '" + nowDay + "' and timezone = " + timeZone + " and platform = 0 and serverid != 0 and channel = '0') as a " +
                    "left join (select DISTINCT serverid,userid,tagvalue from tagdayuseractive where dt = '" + day + "' and timezone = " + timeZone + ") as b on a.userid = b.userid and a.serverid = b.serverid " +
                    "where b.userid is not null group by a.serverid ,b.tagvalue";
            rsLeft = stmtTBase.executeQuery(sql);
            ComputeUtil.computeLeftLoginUserNumById(rsLeft, map);

            //插入数据
            sql = "insert into user_120day_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timeZone + ",?,'0','0',?,?,?,?)";
            stmt = getMysqlStatement(sql);
            // The delete is keyed on the creation day nowDay, the same value stored in the day
            // column below, and is the first batch entry, so a rerun for that day and time zone
            // replaces rows instead of adding to them.
            String delSql = "delete from user_120day_left_tag where day = '" + nowDay + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone = " + timeZone + "";
            stmt.addBatch(delSql);
            Timestamp time = new Timestamp(DateUtil.getDay(nowDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                String id = userDayLeftBean.getId();
                // Server id and tag are read from the id, split at its first underscore only, so
                // a tag holding an underscore stays whole.
                String serverId = id.split("_", 2)[0];
                // An id with no underscore gives split a single element, so index 1 throws
                // ArrayIndexOutOfBoundsException.
                String tag = id.split("_", 2)[1];
                stmt.setTimestamp(1, time);
                stmt.setString(2, serverId);
                stmt.setString(3, tag);
                stmt.setInt(4, userDayLeftBean.getUserCreateNum());
                stmt.setInt(5, userDayLeftBean.getLoginUserNum());
                stmt.setFloat(6, userDayLeftBean.getDayLeft());
                stmt.addBatch();
            }
            // If anything above throws, commit is skipped and the finally block still calls
            // closeAllConnection.
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, stmtTBase, rsCreate, rsLeft);
        }
    }

    private static void checkTimeZone(String timeZone) {
        try {
            new BigDecimal(timeZone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timeZone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Arguments are day, big-data label and time zone; any other count, or a day for which
        // DateUtil.getDay returns null, makes main do nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            User120DayLeft job = new User120DayLeft();
            job.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
