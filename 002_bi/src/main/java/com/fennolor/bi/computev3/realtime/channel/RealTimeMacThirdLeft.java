/*
 * Computes, per channel and platform, the share of devices first created two days before the given
 * day that are active on that day, and stores it under the creation day. One query counts the
 * devices whose first creation in this timezone falls on the creation day. A second query counts
 * how many of those same devices appear in realtime_activeuser for the target day. Both counts
 * meet in a map keyed "channel_platform", and the ratios are written after a delete of that
 * creation day's non-zero channel and platform rows, queued in the same batch, so a rerun replaces
 * earlier output.
 */
package com.fennolor.bi.computev3.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacThirdLeft extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_mac_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Rejects a day that is not ISO yyyy-MM-dd, or a timezone that is not a decimal number,
        // before either is spliced into the SQL text below.
        validateArguments(day, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertMysql = null;
        PreparedStatement mysqlMacCreate = null;
        PreparedStatement mysqlLoginMac = null;
        ResultSet resultMacCreate = null;
        ResultSet resultLoginMac = null;

        // The creation day is the target day shifted by -2 days; the same helper gives the
        // window's earlier bound when passed -1. A run for day D therefore measures devices
        // created on D minus 2.
        String createDay = DateUtil.getFewDaysAgoString(day,-2);
        try {
            String join = "";
            String where = "";
            // When the inherited adid_deviceid_num setting is present, devices listed in
            // remove_deviceid with devicetype 1 since mOpenDate are anti-joined away. This applies
            // only to the active count, not to the creation count.
            if(adid_deviceid_num != null){
                join = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate + "' and d.devicetype = 1 ";
                where = " and d.deviceid is null ";
            }

            String dayCondition;
            // Multi-timezone mode widens logday by one day on each side and lets the eventtime
            // bounds pick the day's rows; those bounds run from midnight to 23:59:59 in the
            // requested timezone. Otherwise logday alone selects the day.
            if(is_multi_timezone.equals("true")){
                String begin_logday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-","");
                String end_logday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-","");
                long begin_time = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long end_time = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
                dayCondition = " a.logday >=" + begin_logday + " and a.logday <=" + end_logday + " and a.eventtime >=" + begin_time + " and a.eventtime <=" + end_time +" ";
            }else{
                String logday = day.replaceAll("-","");
                dayCondition = " a.logday = " +logday+" ";
            }
            //获取滚服未创建的才算首次登陆设备
            String sqlMac = "select t.channel,t.platform,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and b.timezone = "+timezone+" and b.createDay < ? where t.createDay = ? and t.timezone = "+ timezone +" and b.deviceid is null and t.channel != '0' and t.platform != 0 group by t.channel,t.platform";
            // The left join on earlier creation rows, kept only where b.deviceid is null, leaves
            // just the devices whose first creation in this timezone is the creation day, so both
            // placeholders take the same value. Channel '0' and platform 0 are excluded.
            mysqlMacCreate = getMysqlReadStatement(sqlMac);
            mysqlMacCreate.setString(1,createDay);
            mysqlMacCreate.setString(2,createDay);
            resultMacCreate = mysqlMacCreate.executeQuery();
            Map<String,UserDayLeftBean> map = new HashMap<>();
            while (resultMacCreate.next()){
                Integer channelid = resultMacCreate.getInt(1);
                int platformid = resultMacCreate.getInt(2);
                // The key joins channel and platform with an underscore and is split apart again
                // at insert time, so both parts must stay integers.
                String id = channelid + "_" + platformid;
                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(id);
                bean.setUserCreateNum(resultMacCreate.getInt(3));
                map.put(id,bean);
            }
            // Counts devices active in the day window whose creation row is on the creation day
            // and has no earlier creation. Grouping is by the channel and platform of that
            // creation row, so the groups line up with the map keys.
            String sqlLoginMac = "select b.channel,b.platform,count(distinct a.deviceid) from realtime_activeuser a "
                + " left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? and b.timezone = "+ timezone
                + " left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? and c.timezone = "+ timezone
                + join + " where "
                + dayCondition + " and b.deviceid is not null and c.deviceid is null " + where + " group by b.channel,b.platform";
            mysqlLoginMac = getMysqlReadStatement(sqlLoginMac);

            mysqlLoginMac.setString(1,createDay);
            mysqlLoginMac.setString(2,createDay);
            resultLoginMac = mysqlLoginMac.executeQuery();
            while (resultLoginMac.next()){
                Integer channelid = resultLoginMac.getInt(1);
                int platformid = resultLoginMac.getInt(2);
                String id = channelid + "_" + platformid;
                UserDayLeftBean bean = map.get(id);
                // Active-count groups with no matching creation entry are dropped.
                if(bean != null){
                    Integer userCreateNum = bean.getUserCreateNum();
                    Integer loginMacNum = resultLoginMac.getInt(3);
                    bean.setLoginUserNum(loginMacNum);
                    // Float division rounded to four decimals; for example, 40 created and 10
                    // active gives 10/40 = 0.25.
                    bean.setDayLeft(ComputeUtil.retainFourDecimal(loginMacNum.floatValue()/userCreateNum.floatValue()));
                }
            }

            // Timezone and serverid 0 are written as literals; the six placeholders are day,
            // channel, platform, creation count, active count and ratio.
            String sql = "insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_third_left) values (?,"+timezone+",0,?,?,?,?,?)";
            insertMysql = getMysqlStatement(sql);

            String deleteSQL = "delete from " + TABLE + " where day = '" + createDay + "' and timezone = " + timezone + " and serverid = 0 and platformid != 0 and channelid != 0";
            insertMysql.addBatch(deleteSQL);

            // Every row is stamped with the creation day rather than the run day, which matches
            // the delete condition above.
            Timestamp nowTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                String id = bean.getId();
                String[] split = id.split("_");
                insertMysql.setTimestamp(1, nowTimestamp);
                insertMysql.setInt(2, Integer.parseInt(split[0]));
                insertMysql.setInt(3, Integer.parseInt(split[1]));
                insertMysql.setInt(4, bean.getUserCreateNum());
                insertMysql.setInt(5, bean.getLoginUserNum());
                insertMysql.setFloat(6, bean.getDayLeft());
                insertMysql.addBatch();
            }
            insertMysql.executeBatch();
            insertMysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            closeAllConnection(insertMysql,mysqlMacCreate,mysqlLoginMac,resultMacCreate,resultLoginMac);
        }
    }

    private static void validateArguments(String day, String timezone) {
        try {
            LocalDate.parse(day);
            new BigDecimal(timezone);
        } catch (DateTimeParseException | NumberFormatException e) {
            throw new IllegalArgumentException("invalid day or timezone: " + day + ", " + timezone, e);
        }
    }

    /**
     * Runs only with exactly three arguments whose first is a day DateUtil.getDay accepts;
     * otherwise it returns without doing anything. statementId is only logged.
     */
    public static void main(String[] args) throws Exception {
        if(args.length == 3 && DateUtil.getDay(args[0])!=null){
            new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
