/*
 * Counts, per server and per five-minute slot of one day, the players whose first activity that
 * day falls in that slot, and stores the counts in realtime_dau. selectAndInsertMysql builds one
 * query over realtime_activeuser from inherited settings. It binds the query's values from a list
 * whose order must follow the placeholders in the query text. It reads the grouped rows into an
 * insert batch, then deletes the day's existing per-server rows for the timezone before running
 * the batch and committing. main runs it once from command-line arguments.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//按服务器统计每5分钟内当天首次活跃的玩家数
public class RealTimeDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dau";
    @Override
    public void selectAndInsertMysql(String day,String sql_statement_id,String timezone)throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, sql_statement_id, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pre = null;
        PreparedStatement pre_select = null;
        ResultSet resultSet = null;
        try{

            StringBuffer joinSql = new StringBuffer("");
            StringBuffer whereSql = new StringBuffer("");
            // Only the exact string "true" turns on the exclusion join. Matched userids are then
            // dropped by the is null test added to the where clause. Neither fragment has
            // placeholders, so the parameter order stays the same.
            if(remove_userid != null && remove_userid.equals("true")){
                joinSql.append(" left join remove_userid c on a.userid = c.userid and c.day >= '" +mOpenDate +"' and c.usertype = 1 ");
                whereSql.append(" and c.userid is null ");
            }

            String timeType = " ";
            String timeSelect = " ";
            String dayFilter = " ";
            List<Object> params = new ArrayList<Object>();

            // In multi-timezone mode the day is read from eventtime. logday is widened to the days
            // on either side, and eventtime is bounded by the start and end of the day in the
            // given timezone, so events stored under a neighbouring logday still count.
            if (is_multi_timezone.equals("true")) {//多时区
                String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long strT = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                long endT = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
                timeType = " eventtime ";
                // Floors eventtime to a multiple of 300 seconds, then shifts the slot by (timezone
                // - 8) * 60 minutes; for timezone "9" a slot computed as 07:55 becomes 08:55. This
                // placeholder comes before the filter in the query text, which is why timezone is
                // added to the list first.
                timeSelect = " date_add(from_unixtime(floor(eventtime/300)*300),interval ((? -8)*60) minute) as fiveMinute ";
                dayFilter = " logday >= ? and logday <= ? and eventtime >= ? and eventtime <= ? ";
                params.add(timezone);
                params.add(preDay);
                params.add(nextDay);
                params.add(strT);
                params.add(endT);
            }else {
                String dayStr = day.replaceAll("-", "");
                timeType = " logtime ";
                // Uses the same five-minute floor on logtime, with no shift, because logday alone
                // selects the day.
                timeSelect = " from_unixtime(floor(unix_timestamp(logtime)/300)*300) as fiveMinute ";
                dayFilter = " logday = ? ";
                params.add(dayStr);
            }

            // The inner query keeps each user's earliest time per server, so a user counts once
            // per server, in the slot of their first activity. The outer query groups those first
            // times by slot and server.
            String sql_select = "select "+timeSelect+", serverid, count(distinct c.userid) from (select min("+timeType+") as " + timeType +", a.serverid, a.userid from realtime_activeuser a" + joinSql + " where "+dayFilter + whereSql + " group by a.userid, a.serverid)c group by fiveMinute,serverid" ;
            pre_select = getMysqlReadStatement(sql_select);
            // JDBC placeholders are numbered from 1, so list position i fills placeholder i + 1.
            for (int i = 0; i < params.size(); i++) {
                pre_select.setObject(i + 1, params.get(i));
            }
            resultSet = pre_select.executeQuery();
            String sql_insert = "insert into "+TABLE+" (day,timezone,time,serverid,channelid,platformid,dau) values (?,"
                    +"?,?,?,0,0,?)";
            pre = getMysqlStatement(sql_insert);
            // Every row is stored with the requested day at the time DateUtil.getDay gives for it,
            // whatever its slot.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while(resultSet.next()){
                pre.setTimestamp(1,ts);
                pre.setString(2,timezone);
                // Keeps characters 11 to 15 of the slot value, which in a yyyy-MM-dd HH:mm:ss
                // string is the HH:mm part, e.g. 13:45.
                pre.setString(3,resultSet.getString(1).substring(11,16));
                pre.setInt(4,resultSet.getInt(2));
                pre.setInt(5,resultSet.getInt(3));
                pre.addBatch();
            }
            // Runs only after the query has been read in full, on the same connection as the
            // insert batch. Deleting first lets a rerun for the same day and timezone replace its
            // rows instead of adding a second copy. Rows with serverid 0, or with a non-zero
            // channel or platform, are kept.
            try (PreparedStatement pre_delete = pre.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and channelid = 0 and platformid = 0 and serverid != 0")) {
                pre_delete.setString(1, day);
                pre_delete.setString(2, timezone);
                pre_delete.executeUpdate();
            }
            pre.executeBatch();
            pre.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(pre_select,pre,resultSet);
        }
    }

    public static void main(String[] args) throws Exception{
        // Runs only with exactly three arguments (day, statement id, timezone) and a day
        // DateUtil.getDay can parse; otherwise it returns without doing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeDau instance = new RealTimeDau();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
