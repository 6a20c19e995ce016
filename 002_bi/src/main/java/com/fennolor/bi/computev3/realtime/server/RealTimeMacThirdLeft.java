/*
 * Computes, per server, how many devices first created on one day were active again two days
 * later, and stores that retention rate for one timezone. selectAndInsertMysql first counts each
 * server's new devices on the creation day into a map keyed by server id. A second query then
 * counts those devices that were active on the run day, and the login count and ratio are filled
 * into the same map entries. Finally one batch deletes that creation day's earlier rows and
 * inserts the map's entries.
 */
package com.fennolor.bi.computev3.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**实时设备三日留存sql计算
 * 若设备创角日=xxxx-08-08 则留存日=xxxx-08-10
 */
public class RealTimeMacThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_third_left";

    /**
     * Parses the timezone as a decimal and returns its plain text, so " 8 " becomes "8" and "1E1"
     * becomes "10". Non-numeric input throws NumberFormatException before any SQL is built, since
     * the result is pasted straight into SQL text.
     */
    private static String toSqlNumber(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        day = DateUtil.getFewDaysAgoString(day, 0);
        timezone = toSqlNumber(timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement statement = null;
        PreparedStatement statement2 = null;
        PreparedStatement statement3 = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        String sql;
        // This is the creation day that retention is measured from, two days before day: a run for
        // 2017-03-23 looks at devices created on 2017-03-21. Output rows are also stored and
        // deleted under this day.
        String day_theLoginDate = DateUtil.getFewDaysAgoString(day, -2);
        try{
            String removeJoin = "";
            String removeWhere = "";
            // When the inherited adid_deviceid_num is set, devices listed in remove_deviceid
            // (devicetype 1, on or after mOpenDate) are dropped by the left join plus "d.deviceid
            // is null". Only the login query uses this filter.
            if(adid_deviceid_num!=null){
                removeJoin = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '"+mOpenDate+"' and d.devicetype = 1 ";
                removeWhere = " and d.deviceid is null ";
            }

            String daySql;
            // For multi-timezone data, logday spans day-1 to day+1 so that any zone's local day is
            // reached. eventtime is then cut to the first and last second of the local day, as
            // TimeUtil computes them for this timezone. Otherwise logday alone selects the day.
            if (is_multi_timezone.equals("true")) {
                String lastday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String nextday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long time_start = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long time_end = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                daySql = " a.logday >=" + lastday + " and a.logday <=" + nextday + " and a.eventtime >=" + time_start
                        + " and a.eventtime <=" + time_end + " ";
            } else {
                String date = day.replaceAll("-", "");
                daySql = " a.logday = " + date + " ";
            }

            //创角数
            sql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on " +
                    "t.deviceid = b.deviceid and t.serverid = b.serverid and b.timezone = "+timezone+" and b.createDay < ? "+
                    "where t.createDay = ? and t.timezone = "+timezone+" and b.deviceid is null group by t.serverid ";
            // The query above counts each server's devices created on the creation day in this
            // timezone that have no earlier creation on the same server. The self join with
            // "b.deviceid is null" is what keeps first creations only.
            statement = getMysqlReadStatement(sql);
            statement.setString(1,day_theLoginDate);
            statement.setString(2,day_theLoginDate);
            rs = statement.executeQuery();

            //三日设备留存数
            Map<String,UserDayLeftBean> resultLists = new HashMap<>();
            // Only servers that have at least one new device get an entry, and the login query
            // below can fill nothing else.
            while (rs.next()){
                int serverid = rs.getInt(1);
                UserDayLeftBean temp = new UserDayLeftBean();
                temp.setId(Integer.toString(serverid));
                temp.setUserCreateNum(rs.getInt(2));
                resultLists.put(Integer.toString(serverid), temp);
            }

            // Counts distinct devices active on day whose creation-day row matches b while no
            // earlier row matches c, so only devices first created on the creation day count. Both
            // placeholders take the creation day.
            sql = new StringBuilder("select a.serverid,count(distinct a.deviceid) from realtime_activeuser a " +
                    " left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? and b.timezone = "+timezone+
                    " left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? and c.timezone = "+timezone + removeJoin +
                    " where " + daySql + " and b.deviceid is not null and c.deviceid is null " + removeWhere +
                    " group by a.serverid").toString();
            statement2 = getMysqlReadStatement(sql);
            statement2.setString(1,day_theLoginDate);
            statement2.setString(2,day_theLoginDate);
            rs2 = statement2.executeQuery();

            while (rs2.next()){
                UserDayLeftBean temp = resultLists.get(Integer.toString(rs2.getInt(1)));
                // Login rows for servers with no new devices are skipped. The float cast avoids
                // integer division: 50 logins over 200 created gives 0.25, not 0.
                if(temp != null){
                    Integer userCreateNum = temp.getUserCreateNum();
                    Integer loginMacNum = rs2.getInt(2);
                    temp.setLoginUserNum(loginMacNum);
                    temp.setDayLeft(ComputeUtil.retainFourDecimal((float)loginMacNum/userCreateNum));
                }
            }

            sql = "insert into " + TABLE + " (day, timezone, serverid, channelid, platformid, maccreatenum, loginmacnum, mac_third_left) values (?,"+timezone+",?,0,0,?,?,?)";
            statement3 = getMysqlStatement(sql);

            //先删除创角日同一时区的已有数据
            String delSql = "delete from " + TABLE + " where day = '" + day_theLoginDate + "' and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0";
            // The delete is queued ahead of the inserts in the same batch, so a rerun replaces
            // this job's rows instead of adding duplicates. Rows with serverid 0 are left
            // untouched.
            statement3.addBatch(delSql);
            // Each inserted row carries the creation day, not the run day, as its day value.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day_theLoginDate).getTime());

            Iterator<Map.Entry<String, UserDayLeftBean>> iterator = resultLists.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, UserDayLeftBean> data = iterator.next();
                UserDayLeftBean temp = data.getValue();
                statement3.setTimestamp(1,timestamp);
                statement3.setInt(2, Integer.parseInt(temp.getId()));
                statement3.setInt(3, temp.getUserCreateNum());
                statement3.setInt(4,temp.getLoginUserNum());
                statement3.setFloat(5,temp.getDayLeft());
                statement3.addBatch();
            }
            statement3.executeBatch();
            statement3.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        }finally {
            closeAllConnection(statement3, statement, statement2, rs, rs2);
        }
    }

    /**
     * Runs one calculation only when there are exactly three arguments and the first parses as a
     * date; otherwise it returns without doing anything.
     */
    public static void main(String[] args)throws Exception{
        //使用实例 java -jar 本类 参数一 参数二 参数三
        //参数一：查询哪天的数据
        //参数二：statementId，仅用于日志输出
        //参数三：时区，比如东8=8
        //例如 java -jar本类  2017-03-23 '' 8
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RealTimeMacThirdLeft calculator = new RealTimeMacThirdLeft();
            calculator.selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
