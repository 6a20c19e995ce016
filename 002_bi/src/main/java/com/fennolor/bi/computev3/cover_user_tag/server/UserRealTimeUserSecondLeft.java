package com.fennolor.bi.computev3.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes next-day retention per server and tag: users created on the day before `day` who were
 * active on `day`. Rows are written under the creation day, not `day`.
 */
public class UserRealTimeUserSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Logged before the timezone check, so a rejected value still appears in the log.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Parsing as BigDecimal throws NumberFormatException for a non-numeric timezone, so
        // nothing below runs with a bad value. The value is pasted into every SQL string unquoted.
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();
        // 根据海外版，中国版动态获得连接和结果集
        PreparedStatement mysqlPst = null;
        Statement stmt = null;
        ResultSet rs_day = null;
        ResultSet rs_day_login = null;
        // step1 获得目标日期(day的前一天)的注册人数,初始化map
        String targetDay = DateUtil.getFewDaysAgoString(day, -1);
        try {
            // The same big-data statement runs both queries. Re-executing a JDBC Statement closes
            // its previous ResultSet, so step 1 is read fully into resultMap before step 2 runs.
            stmt = getBigDataStatement(statementId);
            // Server 0 is left out; only per-server rows are built here. Platform and channel
            // are held at 0.
            rs_day = stmt.executeQuery(
                    "select serverid, tagvalue, count(distinct userid) from totalusercreate where dt = '" + targetDay +"' and timezone = " + timezone +
                            "  and platform = 0 and serverid != 0 " + "and channel = '0' group by serverid,tagvalue");
            // Keyed by bean id, which the loop below splits back into server and tag.
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNumById(rs_day, resultMap);
            // step2 目标日期注册用户在day当天的登录人数 count(distinct user)
            rs_day_login = stmt.executeQuery(
                    "select a.serverid, a.tagvalue, count(distinct a.userid) from (" +
                            " select distinct serverid, tagvalue, userid from totalusercreate where dt = '" + targetDay + "' and timezone = " + timezone +
                            " and platform = 0 and serverid != 0" + " and channel = '0') as a " +
                            " inner join (select distinct serverid, userid from dayuseractive " + "where dt = '" + day + "' and timezone = " + timezone + ") as b on a.userid = b.userid and a.serverid = b.serverid" +
                            " group by a.serverid, a.tagvalue");
            // Fills the login counts into the beans created in step 1, keyed the same way. A
            // server and tag pair with no logins keeps whatever default the bean holds.
            ComputeUtil.computeLeftLoginUserNumById(rs_day_login, resultMap);
            // step3： 把结果写入mysql
            mysqlPst = getMysqlStatement(
                    "insert into realtime_user_second_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) " +
                            "values (?," + timezone + ",?,0,0,?,?,?,?)");
            // 先删除之前的，兼容重复算的情况
            mysqlPst.execute("delete from realtime_user_second_left_tag where day = '" + targetDay + "' and timezone = " + timezone + " and platformid = 0 and channelid = 0 and serverid != 0");
            // Every row gets targetDay, the same day named in the delete, not day itself.
            Timestamp dayT = new Timestamp(DateUtil.getDay(targetDay).getTime());
            for(Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()){
                UserDayLeftBean bean = entry.getValue();
                String id = bean.getId();
                // The id is split at its first "_" only: the server, then the whole tag.
                String serverId = id.split("_", 2)[0];
                // An id with no "_" yields a one-element array, so this index throws
                // ArrayIndexOutOfBoundsException. With id 12_a_b, the server is 12 and the tag
                // a_b.
                String tagValue = id.split("_", 2)[1];
                mysqlPst.setTimestamp(1, dayT);
                mysqlPst.setString(2, serverId);
                mysqlPst.setString(3, tagValue);
                mysqlPst.setInt(4, bean.getUserCreateNum());
                mysqlPst.setInt(5, bean.getLoginUserNum());
                // The fourth and fifth columns of the insert are the literal channelid and
                // platformid 0. Parameter indexes therefore skip from server to tag.
                mysqlPst.setFloat(6, bean.getDayLeft());
                mysqlPst.addBatch();
            }
            // An empty resultMap gives an empty batch, so nothing is inserted for targetDay.
            mysqlPst.executeBatch();
            // Commit comes after both the delete and the batch, so a rerun replaces the old rows
            // rather than adding to them.
            mysqlPst.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPst,stmt,rs_day,rs_day_login);
        }
    }

    /**
     * Accepts any BigDecimal form such as 8, -5, +8 or 5.5 and returns the string unchanged, so +8
     * goes into the SQL as written. Null throws NullPointerException, and spaces are rejected.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value);
        return value;
    }

    public static void main(String[] args) throws Exception {
        // The job runs only with exactly day, statementId and timezone, and only when the day
        // parses. Any other input exits without output.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserRealTimeUserSecondLeft().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
