/*
 * Counts, for each hour of one day in a given UTC offset, the distinct users who created a role
 * that day and have no totalusercreate row dated earlier in that offset. It rewrites the all-zero
 * server, channel and platform rows of realtime_newuser_rolecreate_byhour. Unlike its siblings it
 * feeds the aggregate rows straight into the insert batch, so an hour without role creations gets
 * no row. The batch starts with a delete and is committed after executeBatch.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * newuser_rolecreate: 新用户每小时创建角色的用户数
 */
public class RealTimeNewUserRolecreateByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_newuser_rolecreate_byhour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement readPeriodActiveStmt = null;
        ResultSet result = null;

        String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        String sinceTimestamp = day+" 00:00:00";
        String untilTimestamp = day+" 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        // Normalization through BigDecimal comes after the epoch bounds and throws on non-numeric
        // text before the value enters the SQL.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        try {
            StringBuilder sql = new StringBuilder();
            // MySQL substring is 1-based, so characters 12–13 of "yyyy-MM-dd HH:mm:ss" are the
            // hour: a shifted first event at 14:05:00 gives "14". The inner query keeps each
            // user's earliest role creation, so each user counts once, in that hour.
            sql.append("select substring(c.logtime,12,2) as hour,count(distinct c.userid) from (");
            // The (timezone − 8)*60-minute shift moves FROM_UNIXTIME's text to the requested
            // offset; timezone 5.5 gives −150 minutes.
            sql.append("select min(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute))logtime,a.userid from realtime_rolecreate a left join ");
            sql.append("totalusercreate b on a.userid = b.userid and b.createday <'"+day+"' and b.timezone="+timezone+"  where a.logday >= ");
            sql.append(beforeDay+" and a.logday <= "+afterDay+" and a.eventtime >= "+start+" and a.eventtime <= "+end+" and ");
            sql.append(" b.userid is null group by a.userid)c group by hour ");

            readPeriodActiveStmt = getMysqlReadStatement(sql.toString());
            result = readPeriodActiveStmt.executeQuery();
            sql = new StringBuilder();
            // Here the timezone literal is the third column, so the placeholders run day, hour,
            // serverid, channelid, platformid, count, and the setter indices below follow that
            // order.
            sql.append("insert into "+TABLE+" (day,hour,timezone,serverid,channelid,platformid,newuser_rolecreate) ");
            sql.append("values (?,?,"+timezone+",?,?,?,?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            sql.append("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            insertPreparedStatement.addBatch(sql.toString());

            Timestamp sqlDateDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (result.next()) {
                String hour = result.getString(1);
                // A NULL hour is skipped rather than passed to Integer.parseInt; "09" parses to 9.
                if (null == hour) {
                    continue;
                }
                insertPreparedStatement.setTimestamp(1, sqlDateDay);
                insertPreparedStatement.setInt(2, Integer.parseInt(hour));
                insertPreparedStatement.setString(3, "0");
                insertPreparedStatement.setString(4, "0");
                insertPreparedStatement.setString(5, "0");
                insertPreparedStatement.setInt(6, result.getInt(2));
                insertPreparedStatement.addBatch();
            }

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readPeriodActiveStmt, insertPreparedStatement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3){
            // A day DateUtil cannot parse, or an argument count other than three, ends the run
            // without work.
            if (null == DateUtil.getDay(args[0])){
                return;
            }

            RealTimeNewUserRolecreateByHour realTimeNewUserRolecreateByHour = new RealTimeNewUserRolecreateByHour();
            realTimeNewUserRolecreateByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
