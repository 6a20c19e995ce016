/*
 * Counts, per hour of one day, the distinct users with addcash events among users who were active
 * that day with a tag and had no creation record before it, split by platform and tag. The grouped
 * rows pass through RealTimeComputeUtil.getByHourById, and the day's per-platform rows are deleted
 * from realtime_new_user_addcash_user_tag_by_hour. The fresh counts are then batch-inserted and
 * committed. Parameter lists are gathered per SQL fragment and concatenated in placeholder order.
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

public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";

    @Override
    public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();

        PreparedStatement ps = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String logtimeSelect;
            String date_where;
            String addcash_logday;
            List<String> logtimeParams = new ArrayList<>();
            List<String> dateParams = new ArrayList<>();
            List<String> addcashParams = new ArrayList<>();
            // Multi-timezone mode bounds both the activeuser and addcash scans by last_day and
            // next_day plus the day's eventtime range in timezone, so those fragments carry no
            // placeholders.
            if(is_multi_timezone.equals("true")){
                String last_day = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String next_day = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                long end = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
                // Hours come from the addcash event: eventtime is shifted by (timezone - 8) * 60
                // minutes and cut to 13 characters, "yyyy-MM-dd HH", so timezone 7 moves an event
                // 60 minutes back.
                logtimeSelect = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval ((?-8)*60) minute),1,13) as hour ";
                logtimeParams.add(timezone);
                date_where = " a.logday >="+last_day+" and a.logday <="+next_day+" and a.eventtime >="+start+" and a.eventtime <="+end+" ";
                addcash_logday = " ac.logday >="+last_day+" and ac.logday <="+next_day+" " +
                        "and ac.eventtime >="+start+" and ac.eventtime <="+end+" ";
            }else{
                String newDay = day.replaceAll("-","");
                logtimeSelect = " substring(ac.logtime,1,13) as hour ";
                date_where = " a.logday = ? ";
                dateParams.add(newDay);
                addcash_logday = " ac.logday = ? ";
                addcashParams.add(newDay);
            }
            // The uc subquery lists each distinct user, platform and tag that was active, has a
            // tag row, and lacks an earlier totalusercreate record; the outer query then counts
            // those users' addcash events per hour.
            String hourSql = "select "+logtimeSelect+", uc.platform, uc.tagvalue, count(distinct ac.userid) " +
                    "from realtime_addcash as ac, (select distinct a.userid," +
                    "a.platform,b.tagvalue from realtime_activeuser a left join realtime_tag b " +
                    "on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and c.createday < ? and c.timezone = ?"+
                    "  where "+date_where+" and b.userid is not null and c.userid is null) as uc " +
                    "where ac.userid = uc.userid and "+addcash_logday+" " +
					"group by hour, uc.platform, uc.tagvalue";
            // Order mirrors the placeholders: the hour expression's timezone, the anti-join's day
            // and timezone, then the activeuser and addcash logday values, which only
            // single-timezone mode supplies.
            List<String> params = new ArrayList<>();
            params.addAll(logtimeParams);
            params.add(day);
            params.add(timezone);
            params.addAll(dateParams);
            params.addAll(addcashParams);
            String selectSql = hourSql;
            // byHour mode takes new users from totalusercreate for the day, so the hour reflects
            // their creation logtime rather than the addcash time; the addcash logday filter and
            // its parameters are kept.
            if("true".equals(realtime_compute_byHour)){
                selectSql = "select substring(uc.logtime,1,13) as hour, uc.platform, uc.tagvalue, count(distinct ac.userid) " +
                        "from realtime_addcash as ac, (select distinct platform, userid, tagvalue, logtime from totalusercreate " +
                        "where createday = ? and timezone = ? and tagvalue != '') as uc " +
                        "where ac.userid = uc.userid and "+addcash_logday+" group by hour, uc.platform, uc.tagvalue";
                params.clear();
                params.add(day);
                params.add(timezone);
                params.addAll(addcashParams);
            }
            stmt = getMysqlReadStatement(selectSql);
            for (int i = 0; i < params.size(); i++) {
                stmt.setString(i + 1, params.get(i));
            }
            rs = stmt.executeQuery();
            // The rows are turned into UserResultObj entries, read back below as hour, platform
            // id, tag and count.
            List<UserResultObj> byHourByIds = RealTimeComputeUtil.getByHourById(rs,day);
            ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid," +
                    "tagvalue,new_user_addcash_user) values (?,?,?,'0','0',?,?,?)");
            // Inserts here are plain, so this delete first clears the day's rows with serverid and
            // channelid '0' on the same connection; rows with platformid '0' are left untouched.
            try (PreparedStatement delete = ps.getConnection().prepareStatement("delete from  realtime_new_user_addcash_user_tag_by_hour where day = ? " +
                    "and timezone = ? and channelid = '0' and platformid != '0' and serverid = '0' ")) {
                delete.setString(1, day);
                delete.setString(2, timezone);
                delete.execute();
            }
            Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
            for(UserResultObj uro : byHourByIds){
                Integer hour = uro.getHour();
                String platformid = uro.getId();
                String tagvalue = uro.getTagvalue();
                Integer cashuser = uro.getRes();
                ps.setTimestamp(1, sqlDay);
                ps.setString(2, timezone);
                ps.setInt(3, hour);
                ps.setString(4, platformid);
                ps.setString(5, tagvalue);
                ps.setInt(6, cashuser);
                ps.addBatch();
            }
            // An empty list inserts nothing, so after the delete the day is left with no
            // per-platform rows.
            ps.executeBatch();
            ps.getConnection().commit();

            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, ps, rs);
        }
    }

    /**
     * Requires exactly three arguments whose first DateUtil.getDay accepts; otherwise it returns
     * quietly.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCountryNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
