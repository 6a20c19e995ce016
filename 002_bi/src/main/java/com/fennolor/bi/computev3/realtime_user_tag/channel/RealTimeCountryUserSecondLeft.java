/*
 * Computes next-day retention for the cohort of users created on the day before dateStr, per
 * channel, platform and tag value, and writes it to realtime_user_second_left_tag. A first query
 * sizes each cohort group in a map keyed "channel_platform_tag". A second query counts how many of
 * the same users were active on dateStr and fills in the login count and rate for the matching
 * keys. The map is then written as a batch under the creation day, after that day's rows for the
 * timezone have been deleted, and the result is committed.
 */
package com.fennolor.bi.computev3.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes, per channel, platform and tag value, how many users created one day before dateStr
 * were active on dateStr, and writes the ratio for that creation day.
 */
public class RealTimeCountryUserSecondLeft extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_user_second_left_tag";

    @Override
    public void selectAndInsertMysql(String dateStr, String statementId,String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, statementId, timeZone);
        TimeUtil threadTimeUtil = new TimeUtil();
        PreparedStatement insert_statement = null;
        PreparedStatement query_createuser_statement = null;
        PreparedStatement query_createuser_days_statement = null;
        ResultSet query_createuser_result = null;
        ResultSet query_createuser_days_result = null;
        // 赋值计算的日期
        String day = DateUtil.getFewDaysAgoString(dateStr, -1);
        try {
            String conditions = "";
            // These conditions filter realtime_activeuser (alias b) to the local day dateStr. The
            // logday range takes in the neighbouring days, and the eventtime bounds give the exact
            // cut.
            if (is_multi_timezone.equals("true")) {
                // 当做查询日志表范围
                String logday_start = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-", "");
                String logday_end = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-", "");

                // 当做eventtime时间范围
                long eventtime_start = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long eventtime_end = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);

                conditions = " b.logday >="+logday_start+" and b.logday <="+logday_end+" "
                        +"and b.eventtime >="+eventtime_start+" and b.eventtime <="+eventtime_end+" ";
            } else {
                conditions = " b.logday = " + dateStr.replaceAll("-", "") + " "; ;
            }

            // Cohort sizes are distinct users created on day, excluding platform 0, channel '0'
            // and non-zero serverid. These same exclusions are repeated in the active-user query
            // so that the keys can match.
            query_createuser_statement = getMysqlReadStatement("select channel, platform, tagvalue, count(distinct userid) from tagtotalusercreate where timezone = ?"+
                    " and createDay = '"+day+"' and platform != 0 and serverid = 0 and channel != '0' group by channel, platform, tagvalue");
            query_createuser_statement.setString(1, timeZone);
            query_createuser_result = query_createuser_statement.executeQuery();

            // The map holds one bean per cohort group. Only groups found by this first query are
            // ever written.
            Map<String,UserDayLeftBean> userDayLeftMap = new HashMap<>();
            String key = "";
            while (query_createuser_result.next()) {
                // The channel is read as an int, so the key holds its numeric form, which
                // Integer.parseInt later reads back.
                Integer channel = query_createuser_result.getInt(1);
                int platfrom = query_createuser_result.getInt(2);
                // Null tags become "UnknownUser" in both loops, so the keys built from the two
                // queries line up.
                String tagvalue = query_createuser_result.getString(3) == null ? "UnknownUser" : query_createuser_result.getString(3);
                // The key has the form channel_platform_tag, e.g. channel 12, platform 3 and tag
                // "vip" give "12_3_vip".
                key = channel + "_" + platfrom + "_" + tagvalue;
                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(key);
                bean.setUserCreateNum(query_createuser_result.getInt(4));
                userDayLeftMap.put(key, bean);
            }

            // The active count query has the creation query's platform, serverid and channel
            // filter; its groups only count if they match a key from the creation query.
            query_createuser_days_statement = getMysqlReadStatement("select a.channel, a.platform, a.tagvalue, count(distinct a.userid) from " +
                    "tagtotalusercreate a inner join realtime_activeuser b on a.userid = b.userid  where a.createday='" +
                    day+"' and a.timezone=? and a.platform != 0 and a.serverid = 0 and a.channel != '0' and " + conditions +" group by a.channel, a.platform, a.tagvalue");
            query_createuser_days_statement.setString(1, timeZone);
            query_createuser_days_result = query_createuser_days_statement.executeQuery();
            while (query_createuser_days_result.next()) {
                Integer channel = query_createuser_days_result.getInt(1);
                int platfrom = query_createuser_days_result.getInt(2);
                String tagvalue = query_createuser_days_result.getString(3) == null ? "UnknownUser" : query_createuser_days_result.getString(3);
                key = channel + "_" + platfrom + "_" + tagvalue;
                UserDayLeftBean bean = userDayLeftMap.get(key);
                // Active groups with no cohort entry are skipped, so the active-user query cannot
                // add new keys.
                if(bean != null){
                    Integer usercreatenum = bean.getUserCreateNum();
                    Integer loginusernum = query_createuser_days_result.getInt(4);
                    bean.setLoginUserNum(loginusernum);
                    // The rate is active users over cohort size, e.g. 10 of 40 gives 0.25, passed
                    // through ComputeUtil.retainFourDecimal before storage.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(loginusernum.floatValue() / usercreatenum.floatValue()));
                }
            }

            // 结果输出到mysql
            insert_statement = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,"
                    + "channelid,platformid,tagvalue,"
                    + "usercreatenum,loginusernum,user_left_rate) "
                    + "values (?,?,0,?,?,?,?,?,?)");

            // The stored day is the creation day, not dateStr.
            java.sql.Timestamp ts_day = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
            String[] tmp = null;
            for (Map.Entry<String, UserDayLeftBean> b : userDayLeftMap.entrySet()) {
                UserDayLeftBean bean = b.getValue();
                // Splitting on "_" into at most three parts gives channel, platform and tag value;
                // a tag value with "_" stays whole.
                tmp = bean.getId().split("_", 3);
                insert_statement.setTimestamp(1, ts_day);
                insert_statement.setString(2, timeZone);
                insert_statement.setInt(3, Integer.parseInt(tmp[0]));
                insert_statement.setInt(4, Integer.parseInt(tmp[1]));
                insert_statement.setString(5, tmp[2]);
                insert_statement.setInt(6, bean.getUserCreateNum());
                insert_statement.setInt(7, bean.getLoginUserNum());
                insert_statement.setFloat(8, bean.getDayLeft());
                insert_statement.addBatch();
            }

            // The delete scope matches the rows built here for that creation day and timezone. It
            // runs on the insert's connection before the batch, so a re-run replaces those rows
            // instead of adding more.
            try (PreparedStatement delete_statement = insert_statement.getConnection().prepareStatement("delete from "+TABLE+" where day = '" + day
                    + "' and timezone = ? and platformid != 0 and channelid != 0 and serverid = 0")) {
                delete_statement.setString(1, timeZone);
                delete_statement.executeUpdate();
            }
            insert_statement.executeBatch();
            insert_statement.getConnection().commit();
            LOGGER.info("end, useTime={}", threadTimeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insert_statement, query_createuser_statement, query_createuser_days_statement,
                    query_createuser_result, query_createuser_days_result);
        }
    }

    /*
     * 程序入口,args[0] 是查询的天数
     */
    public static void main(String[] args) throws Exception{
        // Executes only when given three arguments and a first argument that parses as a day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RealTimeCountryUserSecondLeft test = new RealTimeCountryUserSecondLeft();
            test.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
