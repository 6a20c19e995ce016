/*
 * Measures next-day activity: devices created on the day before dateStr are grouped by channel,
 * platform and tag value, and the share of them active on dateStr is written to
 * realtime_device_second_left_tag. The first query fills a map with one UserDayLeftBean per group,
 * holding its creation count. The second query counts the group's devices seen in
 * realtime_activeuser and, for keys already in the map, stores that count and the ratio. Every map
 * entry then becomes one batched insert under the creation day. A delete of that day's
 * per-channel, per-platform rows for the timezone runs before the batch executes and commits.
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
 * Computes, per channel, platform and tag value, how many devices created one day before dateStr
 * were active on dateStr, and writes the ratio for that creation day.
 */
public class RealTimeCountryDeviceSecondLeft extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_device_second_left_tag";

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
            // 日志取当天日志表
            String conditions = "";
            if (is_multi_timezone.equals("true")) {
                // 当做查询日志表范围
                String logday_start = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-", "");
                String logday_end = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-", "");

                // 当做eventtime时间范围
                long eventtime_start = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long eventtime_end = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);

                // The b alias refers to realtime_activeuser in the second query, so this text only
                // fits there.
                conditions = " b.logday >="+logday_start+" and b.logday <="+logday_end+" "
                        +"and b.eventtime >="+eventtime_start+" and b.eventtime <="+eventtime_end+" ";
            } else {
                conditions = " b.logday = " + dateStr.replaceAll("-", "") + " "; ;
            }

            // Only platform other than 0, channel other than '0' and serverid 0 are counted here.
            // The map keys built from this query decide which groups get written at all.
            query_createuser_statement = getMysqlReadStatement("select channel, platform, tagvalue, count(distinct deviceid) from tagtotalmaccreate where createDay = '"+
                    day+"' and timezone = ? and platform != 0 and serverid = 0 and channel != '0' group by channel, platform, tagvalue");
            query_createuser_statement.setString(1, timeZone);
            query_createuser_result = query_createuser_statement.executeQuery();

            // One bean per channel_platform_tag key; a later put with the same key would replace
            // the earlier bean.
            Map<String,UserDayLeftBean> userDayLeftMap = new HashMap<>();
            String key ;
            while (query_createuser_result.next()) {
                Integer channel = query_createuser_result.getInt(1);
                int platfrom = query_createuser_result.getInt(2);
                // Both loops map a null tagvalue to UnknownUser the same way, so their keys match.
                String tagvalue = query_createuser_result.getString(3) == null ? "UnknownUser" : query_createuser_result.getString(3);
                // The key is split on "_" into at most three parts when inserting, so a tag value
                // containing "_" stays whole.
                key = channel + "_" + platfrom + "_" + tagvalue;
                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(key);
                bean.setUserCreateNum(query_createuser_result.getInt(4));
                userDayLeftMap.put(key, bean);
            }

            // This query has no platform, channel or server filter, but groups outside the first
            // query's set are dropped by the map lookup below.
            query_createuser_days_statement = getMysqlReadStatement("select a.channel, a.platform, a.tagvalue, count(distinct a.deviceid) from " +
                    "tagtotalmaccreate a inner join realtime_activeuser b on a.deviceid = b.deviceid  where a.createday='" +
                    day+"' and a.timezone=? and " + conditions +" group by a.channel, a.platform, a.tagvalue");
            query_createuser_days_statement.setString(1, timeZone);
            query_createuser_days_result = query_createuser_days_statement.executeQuery();
            while (query_createuser_days_result.next()) {
                Integer channel = query_createuser_days_result.getInt(1);
                int platfrom = query_createuser_days_result.getInt(2);
                String tagvalue = query_createuser_days_result.getString(3) == null ? "UnknownUser" : query_createuser_days_result.getString(3);
                key = channel + "_" + platfrom + "_" + tagvalue;
                UserDayLeftBean bean = userDayLeftMap.get(key);
                // Active groups without a creation entry are skipped. Created groups with no
                // active device keep a bean whose login count and ratio were never set here.
                if(bean != null){
                    Integer usercreatenum = bean.getUserCreateNum();
                    Integer logindevicenum = query_createuser_days_result.getInt(4);
                    bean.setLoginUserNum(logindevicenum);
                    // Active over created, so 30 of 120 yields 0.25, passed through
                    // ComputeUtil.retainFourDecimal.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(logindevicenum.floatValue() / usercreatenum.floatValue()));
                }
            }

            // 结果输出到mysql
            insert_statement = getMysqlStatement("insert into "+TABLE+" (day, timezone, serverid,"
                    + " channelid, platformid, tagvalue,"
                    + " devicecreatenum, logindevicenum, device_left_rate)"
                    + " values (?,?,0,?,?,?,?,?,?)");

            // The stored day is the creation day, not dateStr.
            java.sql.Timestamp ts_day = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
            String[] tmp;
            for (Map.Entry<String, UserDayLeftBean> bean : userDayLeftMap.entrySet()) {
                UserDayLeftBean ub = bean.getValue();
                // The key "12_2_vip_a" gives "12", "2" and "vip_a"; the first two are parsed back
                // to ints for channelid and platformid.
                tmp = ub.getId().split("_", 3);
                insert_statement.setTimestamp(1, ts_day);
                insert_statement.setString(2, timeZone);
                insert_statement.setInt(3, Integer.parseInt(tmp[0]));
                insert_statement.setInt(4, Integer.parseInt(tmp[1]));
                insert_statement.setString(5, tmp[2]);
                insert_statement.setInt(6, ub.getUserCreateNum());
                insert_statement.setInt(7, ub.getLoginUserNum());
                insert_statement.setFloat(8, ub.getDayLeft());
                insert_statement.addBatch();
            }

            try (PreparedStatement delete_statement = insert_statement.getConnection().prepareStatement("delete from "+TABLE+" where day = '" + day
                    + "' and timezone = ? and platformid != 0 and channelid != 0 and serverid = 0")) {
                // The delete runs on the insert connection ahead of executeBatch, so the creation
                // day's old rows are removed before the new ones are inserted.
                delete_statement.setString(1, timeZone);
                delete_statement.executeUpdate();
            }
            insert_statement.executeBatch();
            insert_statement.getConnection().commit();
            LOGGER.info("end, useTime={}", threadTimeUtil.getTimeAndReset());
        } finally {
            // Both statements and both result sets are closed here whether the run succeeds or
            // throws.
            closeAllConnection(insert_statement, query_createuser_statement, query_createuser_days_statement,
                    query_createuser_result, query_createuser_days_result);
        }
    }

    /*
     * 程序入口,args[0] 是查询的天数
     */
    public static void main(String[] args) throws Exception{
        // Requires exactly three arguments and a day that DateUtil.getDay returns non-null for;
        // otherwise nothing runs.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RealTimeCountryDeviceSecondLeft test = new RealTimeCountryDeviceSecondLeft();
            test.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
