/*
 * Counts, for one day and timezone, the distinct active users per platform and tag who have no
 * creation record before that day. It upserts the counts into realtime_new_user_tag under the
 * latest five-minute mark of each platform's activity. The query text and its parameter list are
 * built side by side from the inherited is_multi_timezone, remove_userid and
 * realtime_compute_byHour settings, so placeholder order and list order must stay in step.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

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

public class RealTimeCountryNewUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_tag";

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlWhere = "";
            String removeUserid = "";
            // Only the exact string "true" enables the remove_userid anti-join, which drops users
            // recorded there since mOpenDate with usertype 1.
            if(this.remove_userid != null && this.remove_userid.equals("true")){
                removeUserid = " left join remove_userid e on a.userid = e.userid and e.day >= '"+this.mOpenDate+"' and e.usertype = 1 ";
                sqlWhere = " and e.userid is null ";
            }
            String logdayWhere;
            String maxLogtime;
            List<String> logdayParams = new ArrayList<>();
            List<String> maxLogtimeParams = new ArrayList<>();
            // Multi-timezone mode selects by event seconds: logday is bounded by last_day and
            // next_day, and eventtime must fall inside day as measured in timezone.
            if(is_multi_timezone.equals("true")){
                String last_day = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String next_day = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                long end = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
                // The timezone placeholder drives a shift of (timezone - 8) * 60 minutes after
                // flooring to 300 seconds; for timezone 5 that is -180 minutes.
                maxLogtime = " date_add(from_unixtime(floor(max(eventtime)/300)*300),interval ((?-8)*60) minute) as fiveMinute ";
                maxLogtimeParams.add(timezone);
                logdayWhere = " a.logday >="+last_day+" and a.logday <="+next_day+" " +
                        "and a.eventtime >="+start+" and a.eventtime <="+end+" ";
            }else{
                String newDay = day.replaceAll("-","");
                maxLogtime = " from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) as fiveMinute ";
                logdayWhere = " a.logday = ? ";
                logdayParams.add(newDay);
            }
            // Unlike the device count, the totalusercreate anti-join has no lower createday bound,
            // so any creation record dated before day in this timezone excludes the user. The
            // count subquery is joined to a per-platform maximum so each platform's rows share one
            // fiveMinute value.
            String fiveMinuteSql = " select b.fiveMinute, a.platform, a.tagvalue, a.nums from " +
                    " (select b.tagvalue, a.platform,count(distinct a.userid) as nums from realtime_activeuser a force index(activeuser_logday_index) " +
                    " inner join realtime_tag b on a.userid=b.userid " +
                    " left join totalusercreate c on a.userid=c.userid and c.createday < ? and c.timezone = ? "+removeUserid+
                    " where "+logdayWhere+sqlWhere+" and c.userid is null group by a.platform, b.tagvalue)a " +
					" inner join (select platform, "+maxLogtime+" from realtime_activeuser a force index(activeuser_logday_index) where "+logdayWhere+" group by platform)b "+
                    " on a.platform = b.platform";
            // Order matches placeholders: day and timezone for the anti-join, the count subquery's
            // logday, the fiveMinute timezone, then the per-platform logday; in each mode one of
            // the two list kinds stays empty.
            List<String> params = new ArrayList<>();
            params.add(day);
            params.add(timezone);
            params.addAll(logdayParams);
            params.addAll(maxLogtimeParams);
            params.addAll(logdayParams);
            String selectSql = fiveMinuteSql;
            // byHour mode counts the day's totalusercreate rows directly, skipping empty tags, and
            // binds day and timezone twice for its two filters.
            if("true".equals(realtime_compute_byHour)){
                selectSql = "select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalusercreate " +
                        "where createday = ? and timezone = ?) as fiveminute, " +
                        "platform, tagvalue, " +
                        "count(distinct userid) " +
                        "from totalusercreate where createday = ? and timezone = ?"
                        +" and tagvalue != '' group by platform, tagvalue";
                params.clear();
                params.add(day);
                params.add(timezone);
                params.add(day);
                params.add(timezone);
            }

            stmt = getMysqlReadStatement(selectSql);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            // On a collision with any primary or unique key of the table only new_user is
            // replaced; serverid and channelid are always '0'.
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,time,serverid,channelid,platformid,tagvalue,new_user) values (?,?,?,'0','0',?,?,?)" +
                            "ON DUPLICATE KEY UPDATE new_user=VALUES(new_user)");

            Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                ps.setTimestamp(1, sqlDay);
                ps.setString(2, timezone);
                // substring(11,16) keeps the HH:mm part of the mark, e.g. "14:35" from "yyyy-MM-dd
                // 14:35:00".
                ps.setString(3, rs.getString(1).substring(11,16));
                ps.setString(4, rs.getString(2));
                ps.setString(5, null ==rs.getString(3)?"UnknownUser":rs.getString(3));
                ps.setInt(6, rs.getInt(4));
                ps.addBatch();
            }
            ps.executeBatch();
            // The whole batch is committed once on the write connection before the elapsed time is
            // logged.
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, ps, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryNewUser().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
