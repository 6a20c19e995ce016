/*
 * Counts, per hour of one day, the new users per platform and tag, placing each user in the hour
 * of their first activity that day; a user is new when they have a tag and no totalusercreate
 * record before the day. Results pass through RealTimeComputeUtil.getByHourById, and the day's
 * per-platform rows in realtime_new_user_tag_by_hour are deleted. Fresh rows are then
 * batch-inserted and committed. Query fragments and their parameter lists are chosen together by
 * is_multi_timezone, remove_userid and realtime_compute_byHour.
 */
package com.fennolor.bi.computev2.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_tag_by_hour";

    @Override
    public void selectAndInsertMysql(final String oday, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", oday, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlWhere = "";
            String removeUserid = "";
            // Only "true" adds the remove_userid anti-join, dropping users listed since mOpenDate
            // with usertype 1.
            if(remove_userid != null && remove_userid.equals("true")){
                removeUserid = " left join remove_userid e on a.userid = e.userid and e.day >= '"+mOpenDate+"' and e.usertype = 1 ";
                sqlWhere = " and e.userid is null ";
            }
            String time_sql;
            String logday_where;
            String hourSelect;
            List<String> logtimeParams = new ArrayList<>();
            List<String> logdayParams = new ArrayList<>();
            // Multi-timezone mode restricts by last_day and next_day and by eventtime within day
            // in timezone, all inlined, so only the hour expression takes a parameter.
            if(is_multi_timezone.equals("true")){
                String last_day = DateUtil.getFewDaysAgoString(oday,-1).replaceAll("-","");
                String next_day = DateUtil.getFewDaysAgoString(oday,1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(oday+" 00:00:00",timezone);
                long end = TimeUtil.strToTimestamp(oday+" 23:59:59",timezone);
                // time_sql names both the column minimised and its alias, so the derived table
                // exposes a.eventtime or a.logtime under the same name hourSelect reads.
                time_sql = " eventtime ";
                // hourSelect holds the select expression for the hour; it
                // turns UTC+8 into the target offset.
                hourSelect = " substring(date_add(FROM_UNIXTIME(a.eventtime), interval ((?-8)*60) minute),1,13) as hour ";
                logtimeParams.add(timezone);
                logday_where = " a.logday >="+last_day+" and a.logday <="+next_day+" " +
                        "and a.eventtime >="+start+" and a.eventtime <="+end+" ";
            }else{
                String newDay = oday.replaceAll("-","");
                // In single-timezone mode logtime is used as stored, so its first 13 characters,
                // "yyyy-MM-dd HH", give the hour directly.
                time_sql = " logtime ";
                hourSelect = " substring(a.logtime,1,13) as hour ";
                logday_where = " a.logday = ? ";
                logdayParams.add(newDay);
            }
            // The inner query keeps each user's earliest time per platform, which puts a user into
            // one hour per platform even when active in several hours; the outer query counts
            // users per hour, platform and tag.
            String hour_sql ="select "+hourSelect+", a.platform, a.tagvalue, count(distinct a.userid)  from (select" +
                    " min(a."+time_sql+") "+time_sql+",b.tagvalue,a.userid," +
                    "a.platform from realtime_activeuser a force index(activeuser_logday_index)" +
                    " left join realtime_tag b on a.userid=b.userid " +
                    "left join totalusercreate c on a.userid=c.userid " +
                    "and c.createday < ? and c.timezone = ? "+removeUserid+" where "+logday_where+sqlWhere+" and b.userid is not null and c.userid is null group by a.platform,a.userid)a group by hour, a.platform, a.tagvalue";
            // Order mirrors the placeholders: the hour expression's timezone, the anti-join's day
            // and timezone, then the logday value.
            List<String> params = new ArrayList<>();
            params.addAll(logtimeParams);
            params.add(oday);
            params.add(timezone);
            params.addAll(logdayParams);
            String selectSql = hour_sql;
            // byHour mode groups the day's totalusercreate rows by their own logtime hour,
            // skipping empty tags, and needs only day and timezone.
            if("true".equals(realtime_compute_byHour)){
                selectSql = "select substring(logtime,1,13) as hour, platform, tagvalue, count(distinct userid) from totalusercreate " +
                        "where createday = ? and timezone = ? and tagvalue != '' group by hour, platform, tagvalue";
                params.clear();
                params.add(oday);
                params.add(timezone);
            }

            stmt = getMysqlReadStatement(selectSql);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            List<UserResultObj> byHourByIds = RealTimeComputeUtil.getByHourById(rs,oday);
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid," +
                    "tagvalue,new_user) values (?,?,?,'0','0',?,?,?)");
            // Inserts have no duplicate handling, so the day's rows with serverid and channelid
            // '0' are deleted first; rows with platformid '0' survive.
            try (PreparedStatement delete = ps.getConnection().prepareStatement("delete from  realtime_new_user_tag_by_hour where day = ? " +
                    "and timezone = ? and channelid = '0' and platformid != '0' and serverid = '0'")) {
                delete.setString(1, oday);
                delete.setString(2, timezone);
                delete.execute();
            }
            Timestamp sqlDay = new Timestamp(DateUtil.getDay(oday).getTime());
            for(UserResultObj uro : byHourByIds){
                Integer hour = uro.getHour();
                String platformid = uro.getId();
                String tagvalue = uro.getTagvalue();
                Integer newUser = uro.getRes();
                ps.setTimestamp(1, sqlDay);
                ps.setString(2, timezone);
                ps.setInt(3, hour);
                ps.setString(4, platformid);
                ps.setString(5, tagvalue);
                ps.setInt(6, newUser);
                ps.addBatch();
            }
            ps.executeBatch();
            // Commits the batched inserts on the connection the delete also used.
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
        new RealTimeCountryNewUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
