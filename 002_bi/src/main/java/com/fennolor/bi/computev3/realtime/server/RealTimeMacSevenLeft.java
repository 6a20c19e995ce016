/*
 * Computes seven-day device retention per server and writes it to realtime_mac_seven_left under
 * the creation day. A device belongs to the group when it was first recorded for a server six days
 * before the given day, and returns when it is active on the given day. A map keyed by server id
 * first gets each server's group size. A second query adds the count of returning devices and the
 * ratio for servers already in the map. The map is then written as a batch, after the creation
 * day's per-server rows for the timezone are deleted, and committed.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_seven_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pre1 = null;
        PreparedStatement pre2 = null;
        PreparedStatement pre3 = null;
        ResultSet re1 = null;
        ResultSet re2 = null;
        // Six days before the given day, so the creation day and the given day span seven days
        // inclusive. The output rows and the delete use this day.
        String datemin6 = DateUtil.getFewDaysAgoString(day,-6);
        Map<String,UserDayLeftBean> map = new HashMap<String,UserDayLeftBean>();
        try {
            StringBuffer joinSql = new StringBuffer("");
            StringBuffer whereSql = new StringBuffer("");
            // A non-null adid_deviceid_num is enough to add the device exclusion join; its value
            // is not checked.
            if(adid_deviceid_num!=null){
                joinSql.append(" left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ");
                whereSql.append(" and d.deviceid is null ");
            }

            String dayFilter = " ";
            List<Object> dayParams = new ArrayList<Object>();
            // The day filter covers only the given day's activity: eventtime bounds in
            // multi-timezone mode, logday alone otherwise.
            if (is_multi_timezone.equals("true")) {//多时区
                String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long strT = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
                long endT = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
                dayFilter = " a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ";
                dayParams.add(preDay);
                dayParams.add(nextDay);
                dayParams.add(strT);
                dayParams.add(endT);
            }else {
                String dayStr = day.replaceAll("-", "");
                dayFilter = " a.logday = ? ";
                dayParams.add(dayStr);
            }


            // Counts the devices whose first row for a server is on the creation day; the
            // self-join with b.deviceid is null drops devices with an earlier row for the same
            // server. The values are bound as b.timezone, b.createDay, t.createDay, t.timezone.
            String sql1 = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid and t.serverid = b.serverid and b.timezone = ? and b.createDay < ? where t.createDay = ?"
                    + " and t.timezone = ? and b.deviceid is null group by t.serverid ";
            pre1 = getMysqlReadStatement(sql1);
            pre1.setString(1,timezone);
            pre1.setString(2,datemin6);
            pre1.setString(3,datemin6);
            pre1.setString(4,timezone);
            re1 = pre1.executeQuery();


            // Only servers found here get a bean, and so only these servers get an output row.
            while (re1.next()) {
                int serverid = re1.getInt(1);
                UserDayLeftBean bean = new UserDayLeftBean();
                bean.setId(Integer.toString(serverid));
                bean.setUserCreateNum(re1.getInt(2));
                map.put(Integer.toString(serverid), bean);
            }


            // b requires a creation row on the creation day and c rules out an earlier one, so
            // only devices from the group are counted as returning.
            StringBuffer sb = new StringBuffer();
            sb.append("select a.serverid,count(distinct a.deviceid) from realtime_activeuser a  ");
            sb.append(" left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = ?");
            sb.append(" left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = ?" + joinSql.toString());
            sb.append(" where " + dayFilter + " and b.deviceid is not null and c.deviceid is null " + whereSql +  " group by a.serverid");
            pre2 = getMysqlReadStatement(sb.toString());
            pre2.setString(1,datemin6);
            pre2.setString(2,timezone);
            pre2.setString(3,datemin6);
            pre2.setString(4,timezone);
            // The day filter sits after the four join placeholders, so its values are bound from
            // index 5.
            for (int i = 0; i < dayParams.size(); i++) {
                pre2.setObject(i + 5, dayParams.get(i));
            }
            re2 = pre2.executeQuery();
            while (re2.next()) {
                UserDayLeftBean bean = map.get(Integer.toString(re2.getInt(1)));
                // Servers active on the given day but with no devices created on the creation day
                // are ignored.
                if (null == bean) {
                    continue;
                }
                Integer maccreate = bean.getUserCreateNum();
                Integer loginMacNum = re2.getInt(2);
                bean.setLoginUserNum(loginMacNum);
                // Returning devices divided by created devices, rounded by retainFourDecimal; 30
                // of 120 gives 0.25.
                bean.setDayLeft(ComputeUtil.retainFourDecimal((float) loginMacNum / (float) maccreate));

            }

            String sql_insert = "insert into "+TABLE+" (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_seven_left) values (?,?,?,0,0,?,?,?)";
            pre3 = getMysqlStatement(sql_insert);

            // The timestamp is the creation day, matching the day the delete clears.
            Timestamp ts = new Timestamp(DateUtil.getDay(datemin6).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                UserDayLeftBean bean1 = entry.getValue();
                pre3.setTimestamp(1, ts);
                pre3.setString(2, timezone);
                // Turns the string key back into the int serverid column.
                pre3.setInt(3, Integer.parseInt(bean1.getId()));
                pre3.setInt(4, bean1.getUserCreateNum());
                pre3.setInt(5, bean1.getLoginUserNum());
                pre3.setFloat(6, bean1.getDayLeft());
                pre3.addBatch();
            }
            // Deletes this timezone's per-server rows for the creation day on the insert
            // connection before the batch, so each rerun replaces the seven-day figures.
            try (PreparedStatement pre_delete = pre3.getConnection().prepareStatement("delete from "+TABLE+" where day = ? and timezone = ? and channelid = 0 and platformid = 0 and serverid != 0")) {
                pre_delete.setString(1, datemin6);
                pre_delete.setString(2, timezone);
                pre_delete.executeUpdate();
            }
            pre3.executeBatch();
            // A single commit covers the delete and the batch insert.
            pre3.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally{
            closeAllConnection(pre3,pre1,pre2,re1,re2);
        }

    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless given three arguments with a parseable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeMacSevenLeft instance = new RealTimeMacSevenLeft();
            instance.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
