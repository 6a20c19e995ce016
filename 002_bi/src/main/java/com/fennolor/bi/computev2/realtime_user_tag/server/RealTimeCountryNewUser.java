/*
 * Counts, for one day and timezone, the distinct new users of each server and tag, and upserts
 * each count into realtime_new_user_tag with the five-minute mark of that server's latest
 * activity. selectAndInsertMysql validates its inputs first, because both values are pasted into
 * the SQL text. It then builds one of three SELECTs from inherited flags: multi-timezone, hourly
 * source and removed-user filter. It reads through a read statement and writes every row as one
 * batch, followed by a commit on that statement's connection. main is the command-line entry and
 * takes the day, statement id and timezone in that order.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUser extends SQLBase {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_tag";
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        //从mysql取数据
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Runs before any SQL is built, so a malformed day or timezone fails with an exception
        // instead of producing broken SQL text.
        checkDayAndTimezone(day, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement  preparedStatement2 = null;
        PreparedStatement  read_statement = null;
        ResultSet select_result = null;
        try {
            String sql_part_read = "";
            String sql_part_read2 = "";
            // When the remove_userid flag is "true", the query anti-joins the remove_userid table.
            // Users listed there with usertype 1 and a day on or after mOpenDate are dropped,
            // because the join matches them and the added condition keeps only rows where e.userid
            // is null.
            if(remove_userid != null && remove_userid.equals("true")){
                sql_part_read += " left join remove_userid e on a.userid = e.userid and e.day >= '"+mOpenDate+"' and e.usertype = 1 "; 
                sql_part_read2 += " and e.userid is null ";
            }
            
            String fiveMinuteSelect = "";
            String sql_date = "";
            
            // A local day in a non-default timezone can straddle stored log days, so the filter
            // scans logday from the day before to the day after. The eventtime bounds then trim
            // that range to the local day's seconds.
            if(is_multi_timezone.equals("true")){
                String yesterday= DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow= DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long begintime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                long endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
                // floor(t/300)*300 rounds the latest eventtime down to a five-minute boundary, so
                // an eventtime of 1000 becomes 900. The interval then shifts the result by
                // (timezone-8) hours: timezone 8 adds nothing and timezone 0 subtracts 480
                // minutes.
                fiveMinuteSelect = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+timezone+"-8)*60) minute) as fiveMinute ";
                sql_date = " a.logday >="+yesterday+" and a.logday <="+tomorrow+" and a.eventtime >="+begintime+" and a.eventtime <="+ endtime+" ";
            }else{
                // In single-timezone mode the day is matched directly as a logday number, so
                // yyyy-MM-dd has its dashes removed.
                String newDay = day.replaceAll("-", "");
                fiveMinuteSelect = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                sql_date = " a.logday = "+newDay+" ";
            }
            
            // The left join to totalusercreate looks for a creation record on the same server
            // dated before the day in this timezone. Keeping only rows where c.userid is null
            // counts users with no earlier record, meaning new users. Subquery b computes one
            // fiveMinute per server over the same date filter, and the inner join attaches it to
            // every tag row of that server.
            String sql_select = "select b.fiveMinute, a.serverid, a.tagvalue, a.nums from "
                    +"(select b.tagvalue, a.serverid,count(distinct a.userid) as nums from realtime_activeuser a "
                    + "force index(activeuser_logday_index)" + " inner join realtime_tag b on a.userid=b.userid "
                    + "left join totalusercreate c on a.userid=c.userid "
                    + "and a.serverid=c.serverid and c.createday <'"
                    + day + "' and c.timezone = " + timezone + sql_part_read
                    + " where " + sql_date + sql_part_read2+" and c.userid is null "
                    + "group by a.serverid, b.tagvalue)a"
                    // 按天计算把fivemin查出来join起来
                    + " inner join (select serverid, " + fiveMinuteSelect
                    + "from realtime_activeuser a " + "force index(activeuser_logday_index)"
                    + " where " + sql_date 
                    + " group by serverid)b on a.serverid = b.serverid";
            // 按小时计算时直接从totalusercreate_server取数
             if("true".equals(realtime_compute_byHour)){
                 // The hourly source reads totalusercreate_server directly, dropping empty tag
                 // values. Every row receives the same fiveminute, taken from the day's latest
                 // logtime.
                 sql_select = "select "
                         // 取最晚logtime所在的5分钟时间点
                         + "(select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) "
                         + "from totalusercreate_server where createday = '" + day
                         + "' and timezone = " + timezone + ") as fiveminute, "
                         // 按serverid和tagvalue统计当天新用户数
                         + "serverid, tagvalue, count(distinct userid) "
                         + "from totalusercreate_server where createday = '"
                         + day + "' and tagvalue != '' and timezone = "
                         + timezone + " group by serverid, tagvalue";
            }
            read_statement = getMysqlReadStatement(sql_select);
            select_result = read_statement.executeQuery();
            
            // Column order in the result set is time, serverid, tag, count. The upsert keeps one
            // row per unique key, so a rerun overwrites new_user rather than adding a duplicate.
            String sql_insert ="insert into "+ TABLE+" (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) "
                    + "values (?,"+timezone+",?,?,'0','0',?,?)ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)";
            preparedStatement2 = getMysqlStatement(sql_insert);

            // The day column stores midnight of the requested day, parsed by DateUtil.getDay.
            Timestamp da = new Timestamp(DateUtil.getDay(day).getTime());
            
            while (select_result.next()) {
                preparedStatement2.setTimestamp(1,da);
                // Characters 11 to 16 of a yyyy-MM-dd HH:mm:ss value are the HH:mm part, so a mark
                // at 14:35:00 is stored as 14:35.
                preparedStatement2.setString(2, select_result.getString(1).substring(11,16));
                preparedStatement2.setString(3, select_result.getString(2));
                // A null tag is stored as Unknown.
                preparedStatement2.setString(4, select_result.getString(3) == null ? "Unknown" : select_result.getString(3));
                preparedStatement2.setInt(5, select_result.getInt(4));
                preparedStatement2.addBatch();
            }
            
            preparedStatement2.executeBatch();
            preparedStatement2.getConnection().commit();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
            }
        } finally {
            // 关闭Statement
            closeAllConnection(read_statement, preparedStatement2, select_result);
        }
    }
    
    /**
     * LocalDate.parse accepts only ISO yyyy-MM-dd and throws otherwise. new BigDecimal rejects any
     * non-numeric timezone but accepts values such as 8 or 5.5.
     */
    private static void checkDayAndTimezone(String day, String timezone) {
        // day 须为 yyyy-MM-dd 格式，timezone 须为数值
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }
    
    /**
     * main exits silently unless there are exactly three arguments and DateUtil.getDay accepts the
     * first one.
     */
    public static void main(String args[]) throws Exception{
        // 参数数目错误或者日期非法时直接返回
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
