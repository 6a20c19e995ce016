/*
 * Counts, per local hour, the distinct paying users among the users listed in tagtotalusercreate
 * for the given day and offset. Results are grouped by the server and tag recorded there, and that
 * day's server-level hourly rows in MySQL are replaced. The addcash query is limited to the local
 * day's eventtime bounds. RealTimeComputeUtil.getByHourById turns its rows into UserResultObj
 * items, and each item is bound into one batched insert after the queued delete. A single commit
 * finishes the run.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户各标签充值用户数 按小时计算
 */
public class UserRealTimeNewUserAddCashUserByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        // Requires the ISO yyyy-MM-dd form; any other text throws DateTimeParseException before a
        // connection is opened.
        LocalDate.parse(dt);
        // Only whole-hour offsets pass here, because a value such as 5.5 makes Integer.parseInt
        // throw.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        // The partition range spans the adjacent dates, so payments of the local day stored under
        // a neighbouring dt are read; the eventtime bounds below do the exact cut.
        String lastDay = DateUtil.getFewDaysAgoString(dt, -1);
        String nextDay = DateUtil.getFewDaysAgoString(dt, 1);
        //当天在该时区下的时间戳范围，用于过滤充值事件时间
        long startTimestamp = TimeUtil.strToTimestamp(dt + " 00:00:00", timezone);
        long endTimestamp = TimeUtil.strToTimestamp(dt + " 23:59:59", timezone);
        try {
            statement = getBigDataStatement(gameKey);
            // The comma join acts as an inner join, so a payer counts only if listed in
            // tagtotalusercreate with platform 0, a non-zero server and channel '0'. Server and
            // tag come from that listing, not from addcash. A user listed under two servers is
            // therefore counted under both. The hour key is eventtime shifted by the offset and
            // cut to 13 characters, and a user paying in several hours counts in each.
            resultSet = statement.executeQuery("select " +
                    "substring(cast(hours_add(from_unixtime(ac.eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String),1,13) as hour, " +
                    "uc.serverid, " +
                    "uc.tagvalue, " +
                    "count(distinct ac.userid) " +
                    "from addcash as ac , " +
                    "(select distinct userid,serverid,tagvalue from tagtotalusercreate where dt = '" + dt + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as uc " +
                    "where ac.userid = uc.userid and ac.dt >= '" + lastDay + "' and ac.dt <= '" + nextDay + "' and ac.eventtime >= " + startTimestamp + " and ac.eventtime <= " + endTimestamp + " " +
                    "group by hour, uc.serverid, uc.tagvalue");

            // Each row is turned into an hour, a server id, a tag value and a count; the hour
            // comes from the 13-character key.
            List<UserResultObj> resultObjList = RealTimeComputeUtil.getByHourById(resultSet, dt);
            // The offset is placed into the SQL text, while channelid and platformid are fixed at
            // '0'.
            String mysqlSql = "insert into realtime_new_user_addcash_user_tag_by_hour (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?," + timezone + ",?,?,'0','0',?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            // The delete is queued in the same batch ahead of the inserts, so a rerun for the same
            // day and timezone replaces the server-level rows instead of duplicating them.
            String deleteCurrentDay = "delete from realtime_new_user_addcash_user_tag_by_hour where day = '" + dt + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0' ";
            mysqlStatement.addBatch(deleteCurrentDay);
            // The day's value is computed once and bound into every row.
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(dt).getTime());
            for (UserResultObj userResultObj : resultObjList) {
                Integer hour = userResultObj.getHour();
                String serverid = userResultObj.getId();
                String tagValue = userResultObj.getTagvalue();
                Integer newUserAddCashUser = userResultObj.getRes();
                mysqlStatement.setTimestamp(1, timestampDt);
                // The hour comes from the converted item and is stored as an integer column, not
                // as the text key from the query.
                mysqlStatement.setInt(2, hour);
                mysqlStatement.setString(3, serverid);
                mysqlStatement.setString(4, tagValue);
                mysqlStatement.setInt(5, newUserAddCashUser);
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            // Reached only when the batch succeeds; an exception skips the commit, and the finally
            // block still closes all three resources.
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet);
        }
    }


    public static void main(String[] args) throws Exception {
        // Any argument count other than three, or a first argument DateUtil.getDay cannot read,
        // makes the job exit without work.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeNewUserAddCashUserByHour sql = new UserRealTimeNewUserAddCashUserByHour();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
