/*
 * Computes per-server device retention for the cohort day DateUtil.getFewDaysAgoString(day, -2)
 * and replaces that day's per-server rows in realtime_mac_third_left. New devices per server and
 * the subset of them active on the given day come from two read queries. ComputeUtil merges those
 * results into a map of UserDayLeftBean values. The insert statement's batch then holds a delete
 * followed by one insert per value, and a single commit completes the run.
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
 * @Description : 实时mac设备第3日留存
 */
public class RealTimeMacThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_mac_third_left";
    
    @Override
    @SuppressWarnings("resource")
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        // statementId is logged here and read nowhere else in the method.
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil useTimeUtil = new TimeUtil();
        PreparedStatement pstmt = null, queryCreate = null, queryLogin = null;
        ResultSet createSet = null, loginSet = null;
        
        // Cohort day: it fills the date placeholders, the delete and the stored day, and only
        // logday uses the given day.
        String dayStr = DateUtil.getFewDaysAgoString(day, -2);
        // logday is the given day in compact form.
        String logday = day.replaceAll("-", "");
        try {

            // Matching on deviceid and serverid makes first creation a per-server notion; an
            // earlier row on another server does not exclude a device.
            String queryCreateSql = "select t.serverid,count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b  on"
                    + " t.deviceid = b.deviceid and t.serverid = b.serverid and b.createDay < ?"
                    + " where t.createDay = ? and b.deviceid is null group by t.serverid ";
            queryCreate = getMysqlReadStatement(queryCreateSql);
            queryCreate.setString(1, dayStr);
            queryCreate.setString(2, dayStr);
            createSet = queryCreate.executeQuery();
            
            Map<String, UserDayLeftBean> serverCreateMap = new HashMap<String, UserDayLeftBean>();
            // This map also receives the activity counts merged below, and its values are the only
            // thing written.
            ComputeUtil.computeLeftUserCreateNum(createSet, serverCreateMap);

            StringBuilder queryLoginSql = new StringBuilder();
            queryLoginSql.append("select a.serverid,count(distinct a.deviceid) from realtime_activeuser a ");
            // b acts as an inner join to cohort-day creations on the same server, and c removes
            // devices with an earlier creation there, mirroring the first query.
            queryLoginSql.append("left join totalmaccreate b on a.deviceid = b.deviceid and a.serverid = b.serverid and b.createDay = ? ");
            queryLoginSql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.serverid = b.serverid and c.createDay < ? ");
            queryLoginSql.append("where a.logday = ? ");
            // a.serverid equals the creation server here because both joins require the same
            // serverid.
            queryLoginSql.append("and b.deviceid is not null and c.deviceid is null group by a.serverid");
            queryLogin = super.getMysqlReadStatement(queryLoginSql.toString());
            queryLogin.setString(1, dayStr);
            queryLogin.setString(2, dayStr);
            queryLogin.setString(3, logday);
            loginSet = queryLogin.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(loginSet, serverCreateMap);
            
            String insertsql = "insert into " + TABLE + " (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left)"
                    + " values (?,?,'0','0',?,?,?)";
            pstmt = getMysqlStatement(insertsql);
            String deletesql = "delete from " + TABLE + " where day = '"+dayStr+"' and channelid = '0'"
                            + " and platformid = '0' and serverid != '0' ";
            // First entry in the batch, so the delete runs before every insert; rows with serverid
            // '0' survive it.
            pstmt.addBatch(deletesql);
            
            // The stored day is the cohort day rather than the given day.
            Timestamp time = new Timestamp(DateUtil.getDay(dayStr).getTime());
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
            // Only commit of the run; any earlier exception skips it, and finally still closes the
            // statements and result sets.
            conn.commit();
            
            LOGGER.info("end, useTime={}", useTimeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pstmt, queryCreate, queryLogin, createSet, loginSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly two arguments and a parsable first date.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            // 计算实时第3日留存
            new RealTimeMacThirdLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
