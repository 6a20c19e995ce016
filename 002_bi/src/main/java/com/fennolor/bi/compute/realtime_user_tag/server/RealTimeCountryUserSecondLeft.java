/*
 * Computes second-day retention per server and tag for the cohort that registered on the day
 * before the given day, and rewrites that day's rows in realtime_user_second_left_tag. A
 * registration count and a login count are read separately, and ComputeUtil merges both into one
 * UserDayLeftBean per server and tag. One batch deletes the old rows and inserts one row per bean,
 * and a single commit applies it.
 */
package com.fennolor.bi.compute.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 两日留存计算  登录人数相比 但维度标签
 *
 */
public class RealTimeCountryUserSecondLeft extends SQLBase {

    /**
     * Logs under the shared "calculate" name rather than the class name, as each class here does.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_user_second_left_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timer = new TimeUtil();

        PreparedStatement pstmt = null;
        PreparedStatement selectUCNPstmt = null;
        PreparedStatement mysqlSelectLoginPstmt = null;
        ResultSet userCreateResultSet = null;
        ResultSet loginResultSet = null;

        // Turns yyyy-MM-dd into yyyyMMdd; the value goes into the join unquoted, so it is compared
        // as a number.
        String logday = day.replaceAll("-", "");
        // An offset of -1 gives the day before the given day; that registration day is the cohort,
        // and the rows are dated on it rather than on the given day.
        String twoDayAgo = DateUtil.getFewDaysAgoString(day, -1);

        try {
            //以注册表和登陆信息表为基础计算
            String sql = "select serverid, tagvalue, count(distinct userid) from tagtotalusercreate where createDay = '"+twoDayAgo + "' and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue " ;

            selectUCNPstmt = getMysqlReadStatement(sql);
            userCreateResultSet = selectUCNPstmt.executeQuery();
            // Keyed per server and tag; the create counts fill it first and the login counts are
            // merged in afterwards.
            Map<String, UserDayLeftBean> map = new HashMap<>();
//             注册人数
            ComputeUtil.computeLeftUserCreateNumById(userCreateResultSet, map);

            // Counts cohort users who are active on the same server on the given day, using the
            // same platform, server and channel filters as the registration count so that both
            // counts cover one population.
            String sqlLogin = "select a.serverid, a.tagvalue, count(distinct a.userid) from tagtotalusercreate a inner join realtime_activeuser b on a.userid=b.userid and a.serverid=b.serverid and b.logday="+logday+" " +
                    "where a.createday='"+twoDayAgo+ "' and a.platform = 0 and a.serverid != 0 and a.channel = '0' group by a.serverid, a.tagvalue";
            mysqlSelectLoginPstmt = getMysqlReadStatement(sqlLogin);
            loginResultSet = mysqlSelectLoginPstmt.executeQuery();
//            登陆人数
            ComputeUtil.computeLeftLoginUserNumById(loginResultSet, map);

            String insertSql = "insert into "+TABLE+" (day,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,'0','0',?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            // Queued ahead of the inserts, this delete clears the cohort day's per-server rows so
            // that a rerun replaces them rather than adding to them; rows with serverid '0' are
            // kept.
            pstmt.addBatch("delete from "+ TABLE +" where day = '"+twoDayAgo+"' and platformid = '0' and channelid = '0' and serverid != '0'");

            Timestamp ts = new Timestamp(DateUtil.getDay(twoDayAgo).getTime());
            for(Map.Entry<String, UserDayLeftBean> e : map.entrySet()) {
                UserDayLeftBean udl = e.getValue();
                String id = udl.getId();
                // The id is split at its first "_" only, into server first and tag second.
                String serverid = id.split("_", 2)[0];
                // An id without "_" makes index 1 throw, which ends the run before executeBatch,
                // so nothing is deleted or inserted.
                String tagvalue = id.split("_", 2)[1];
                pstmt.setTimestamp(1, ts);
                pstmt.setString(2, serverid);
                pstmt.setString(3, tagvalue);
                pstmt.setInt(4, udl.getUserCreateNum());
                pstmt.setInt(5, udl.getLoginUserNum());
                pstmt.setFloat(6, udl.getDayLeft());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Runs even when a query throws, closing all three statements and both result sets.
            closeAllConnection(pstmt, selectUCNPstmt, mysqlSelectLoginPstmt,userCreateResultSet, loginResultSet );
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly a parsable day and a statement id; any other input exits silently.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryUserSecondLeft tmp = new RealTimeCountryUserSecondLeft();
            tmp.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
