/*
 * Computes per-server device retention for the cohort day DateUtil.getFewDaysAgoString(day, -1)
 * and rewrites that day's per-server rows in realtime_mac_second_left. Two read queries count new
 * devices and those among them active on the given day. ComputeUtil merges their results into one
 * map of UserDayLeftBean values. A batch on the insert statement then runs a delete followed by
 * one insert per map entry, and one commit ends the run.
 */
package com.fennolor.bi.compute.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : 实时mac设备次日留存
 */
public class RealTimeMacSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_second_left";
    
    /**
     * Counts devices first created on the day before `day` then how many of
     * them show activity on `day`, and writes one retention row per server for that earlier day.
     */
    @Override
    @SuppressWarnings("resource")
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        // statementId is only logged; nothing else in this method reads it.
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil useTimeUtil = new TimeUtil();
        PreparedStatement pstmt = null, queryCreate = null, queryLogin = null;
        ResultSet createSet = null, loginSet = null;
        
        String yesterday = DateUtil.getFewDaysAgoString(day, -1);
        // logday is compared in compact form.
        String logday = day.replaceAll("-", "");
        try {
            // Both sides match deviceid and serverid, so newness is per server: a device created
            // earlier on another server still counts as new here.
            String queryCreateSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b  on"
                    + " t.deviceid = b.deviceid and t.serverid = b.serverid and b.createDay < ?"
                    + " where t.createDay = ? and b.deviceid is null group by t.serverid";
            queryCreate = getMysqlReadStatement(queryCreateSql);
            queryCreate.setString(1, yesterday);
            queryCreate.setString(2, yesterday);
            createSet = queryCreate.executeQuery();
            
            Map<String, UserDayLeftBean> serverCreateMap = new HashMap<String, UserDayLeftBean>();
            // The login counts below are merged into this same map, and only its values are
            // written.
            ComputeUtil.computeLeftUserCreateNum(createSet, serverCreateMap);

            StringBuilder queryLoginSql = new StringBuilder();
            queryLoginSql.append("select a.serverid,count(distinct a.deviceid) from realtime_activeuser a ");
            // The b join with b.deviceid is not null keeps activity from cohort devices only; the
            // c join drops a device that has any earlier creation on the same server.
            queryLoginSql.append("left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? ");
            queryLoginSql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? ");
            queryLoginSql.append("where a.logday = ? ");
            // Grouping by a.serverid equals grouping by the creation server, because both joins
            // require an equal serverid.
            queryLoginSql.append("and b.deviceid is not null and c.deviceid is null group by a.serverid");
            queryLogin = super.getMysqlReadStatement(queryLoginSql.toString());
            queryLogin.setString(1, yesterday);
            queryLogin.setString(2, yesterday);
            queryLogin.setString(3, logday);
            loginSet = queryLogin.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginSet, serverCreateMap);
            
            String insertsql = "insert into " + TABLE + " (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left)"
                    + " values (?,?,'0','0',?,?,?)";
            pstmt = getMysqlStatement(insertsql);
            // The cohort day is concatenated in hyphenated form; rows with serverid '0' are left
            // in place.
            String deletesql = "delete from " + TABLE + " where day = '"+yesterday+"' and channelid = '0'"
                            + " and platformid = '0' and serverid != '0' ";
            // As the first batch entry, the delete executes before the inserts added below, so a
            // rerun replaces the cohort day's rows.
            pstmt.addBatch(deletesql);

            // Every row's day column is the cohort day, not the given day.
            Timestamp time = new Timestamp(DateUtil.getDay(yesterday).getTime());
            for (Entry<String, UserDayLeftBean> entry : serverCreateMap.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                pstmt.setTimestamp(1, time);
                pstmt.setString(2, bean.getId());
                pstmt.setInt(3, bean.getUserCreateNum());
                pstmt.setInt(4, bean.getLoginUserNum());
                pstmt.setFloat(5, bean.getDayLeft());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            Connection conn = pstmt.getConnection();
            // This is the only commit; an exception before it skips the commit, and finally still
            // closes the statements and result sets.
            conn.commit();
            LOGGER.info("end, useTime={}", useTimeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, queryCreate, queryLogin, createSet, loginSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly two arguments (day, statementId) and a parsable day;
        // otherwise it does nothing.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            // 计算实时次日留存
            new RealTimeMacSecondLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
