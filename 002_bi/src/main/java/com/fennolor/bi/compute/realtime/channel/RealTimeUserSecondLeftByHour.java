/*
 * Breaks next-day retention down by channel and by creation hour for users created on lastDate,
 * the run date offset by -1. Two queries each give counts keyed by (channel, "yyyy-MM-dd HH"): new
 * users per creation hour, and how many of those users are in realtime_activeuser on the run date.
 * The two maps are joined on that key, and each pair becomes one row of
 * realtime_user_second_left_by_hour. The cohort day's channel rows are deleted first in the same
 * batch, then everything is committed.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时渠道数据 -- 渠道当日留存，昨日留存，分时数据
 */
public class RealTimeUserSecondLeftByHour extends SQLBase {

    /**
     * 日志
     */
    private static final Logger LOGGER = LoggerFactory
            .getLogger("manager");
    private  static final String TABLE="realtime_user_second_left_by_hour";

    /**
     * 主方法
     *
     * @param date 日期
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String date,String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, statementId);
        TimeUtil t = new TimeUtil();
        PreparedStatement pstInsert=null;
        PreparedStatement pstRead_1=null;
        PreparedStatement pstRead_2=null;
        ResultSet tRet_1 = null;
        ResultSet tRet_2 = null;

        String lastDate       = DateUtil.getFewDaysAgoString(date, -1);
        // dateReplace is the dashless form used for the logday column; lastDate keeps dashes
        // for createDay.
        String dateReplace = date.replaceAll("-", "");

        try {
            StringBuilder sb = new StringBuilder();
            sb.append("select t.channel,substring(t.logtime,1,13) as logtime,count(distinct t.userid) from ");
            // The subquery reduces each user created on lastDate to one row carrying the earliest
            // logtime, so a user with several creation rows counts once, in the first hour.
            sb.append("(select min(logtime)logtime, channel, userid from totalusercreate where createDay = ? group by userid) t ");
            sb.append("left join totalusercreate b on t.userid = b.userid and b.createDay < ? ");
            sb.append("where b.userid is null group by t.channel, logtime");
            pstRead_1=getMysqlReadStatement(sb.toString());
            pstRead_1.setString(1,lastDate);
            pstRead_1.setString(2,lastDate);
            // lastDate is used both as the cohort day and as the bound for the earlier-creation
            // exclusion.
            tRet_1=pstRead_1.executeQuery();

            // LinkedHashMap keeps the query's row order for the insert loop. SimpleEntry's equals
            // and hashCode use both key and value, so a freshly built (channel, hour) entry finds
            // the matching count in loginMap.
            Map<AbstractMap.SimpleEntry<String,String>,Integer> map = new LinkedHashMap<AbstractMap.SimpleEntry<String,String>,Integer>();
            while (tRet_1.next()) {
                String channel = tRet_1.getString(1);
                String logtime = tRet_1.getString(2);
                Integer total = tRet_1.getInt(3);
                AbstractMap.SimpleEntry<String,String> key = new AbstractMap.SimpleEntry<String,String>(channel, logtime);
                map.put(key, total);
            }

            sb = new StringBuilder();
            // The hour here comes from the creation row's earliest logtime, not from the login
            // time, so each login count falls under the same (channel, hour) key as its cohort
            // count in map.
            sb.append("select a.channel,substring(a.logtime,1,13) as hour,count(distinct a.userid) from( ");
            sb.append("select min(a.logtime)logtime, a.channel, a.userid from totalusercreate a left join totalusercreate b ");
            sb.append("on a.userid = b.userid and b.createDay < ? ");
            sb.append("left join realtime_activeuser c on a.userid = c.userid and c.logday = ? ");
            // c.userid is not null keeps only cohort users who are active on logday; b.userid is
            // null drops users with a creation row before lastDate.
            sb.append("where a.createDay = ? and b.userid is null and c.userid is not null ");
            sb.append("group by a.userid , a.channel)a group by a.channel, hour");
            pstRead_2=getMysqlReadStatement(sb.toString());
            pstRead_2.setString(1,lastDate);
            pstRead_2.setString(2,dateReplace);
            pstRead_2.setString(3,lastDate);
            // The parameter order follows the placeholders: the exclusion bound, then logday, then
            // the cohort day.
            tRet_2=pstRead_2.executeQuery();

            Map<AbstractMap.SimpleEntry<String,String>,Integer> loginMap = new LinkedHashMap<AbstractMap.SimpleEntry<String,String>,Integer>();
            while (tRet_2.next()) {
                String channel = tRet_2.getString(1);
                String hour = tRet_2.getString(2);
                Integer loginNum = tRet_2.getInt(3);
                AbstractMap.SimpleEntry<String,String> k = new AbstractMap.SimpleEntry<String,String>(channel, hour);
                loginMap.put(k, loginNum);
            }

            pstInsert=getMysqlStatement("insert into "+TABLE+" (day,hour,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) values (?,?,?,?,?,?,?,?)");
            pstInsert.addBatch("delete from "+TABLE+" where day = '" + lastDate
                    + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
            Timestamp day = new Timestamp(DateUtil.getDay(lastDate).getTime());
            // The loop runs over the creation counts, so a (channel, hour) that shows up only in
            // loginMap is never written.
            for (Map.Entry<AbstractMap.SimpleEntry<String,String>, Integer> entry : map.entrySet()) {
                String log = entry.getKey().getValue();
                String channel = entry.getKey().getKey();
                // Worked example: lastDate has 10 characters, so substring(11) of "yyyy-MM-dd HH"
                // skips the date and the space and leaves "HH"; for instance "09" becomes 9.
                Integer hour = Integer.valueOf(log.substring(lastDate.length() + 1));
                Integer userCreateNum = entry.getValue();
                Integer loginUserNum = loginMap.get(entry.getKey());
                // A creation hour with no active users has no entry in loginMap, so the count is
                // set to 0 rather than passed on as null.
                if (null == loginUserNum) {
                    loginUserNum = 0;
                }

                pstInsert.setTimestamp(1, day);
                pstInsert.setInt(2, hour);
                pstInsert.setString(3, "0");
                pstInsert.setString(4, channel);
                pstInsert.setString(5, "0");
                pstInsert.setInt(6, userCreateNum);
                pstInsert.setInt(7, loginUserNum);

                // This guards the division. Otherwise the ratio is login over created users; for
                // example 3 of 8 gives 0.375 before retainFourDecimal.
                if (userCreateNum == 0) {
                    pstInsert.setFloat(8, 0f);
                } else {
                    pstInsert.setFloat(8, ComputeUtil.retainFourDecimal((float) loginUserNum / (float) userCreateNum));
                }
                pstInsert.addBatch();
            }

            pstInsert.executeBatch();
            // Commit comes after the whole batch, with the delete run first; a failure in
            // executeBatch skips it.
            pstInsert.getConnection().commit();
            LOGGER.info("end, useTime={}", t.getTimeAndReset());
        } finally {
            closeAllConnection(pstInsert,pstRead_1,pstRead_2,tRet_1,tRet_2);
        }
    }


    /**
     * 主函数
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        // Runs only with exactly two arguments and a parsable first one.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            String date = args[0];
            RealTimeUserSecondLeftByHour instance = new RealTimeUserSecondLeftByHour();
            instance.selectAndInsertMysql(date,args[1]);
        }
    }
}
