/*
 * Counts, for one day and timezone, the distinct roles on each platform that logged each task in
 * each status. It writes the counts to active_role_task_status_rolenum. A day filter is chosen,
 * and the grouped query over task rows runs on the big-data statement. Each result row is then
 * added to a MySQL insert batch, which is committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleTaskStatusRoleNum extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // Throws NumberFormatException for a non-numeric timezone, which is later placed into SQL
        // text.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        String timeCondition = "";
        try {
            // In multi-timezone mode, dt spans from the day before through the day after, and
            // eventtime keeps only rows inside day's local 00:00:00 to 23:59:59. Otherwise only
            // the dt partition equal to day is read.
            if(is_multi_timezone.equals("true")){
                String startDay = DateUtil.getFewDaysAgoString(day,-1);
                String endDay = DateUtil.getFewDaysAgoString(day,1);
                long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeCondition = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + dayStartTime + " and eventtime <= " + dayEndTime + " ";
            }else {
                timeCondition = " dt = '" + day + "' ";
            }
            statement = getBigDataStatement(bigdata);
            // count(distinct roleid) counts a role once per platform, task and status. A role that
            // logged a task as both statuses 1 and 2 is counted in both groups.
            String sql = "select platform,taskid,status,count(distinct roleid) from task where "
                    + timeCondition
                    + " group by platform,taskid,status";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_task_status_rolenum (day,timezone,platformid,taskid,status,rolenum) values (?,"+timezone+",?,?,?,?)");
            ps.addBatch("delete from active_role_task_status_rolenum where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            // This single timestamp fills the day column of every inserted row.
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            // Result columns 1 to 4 bind to platformid, taskid, status and rolenum in that order.
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));
                ps.setInt(5,rs.getInt(4));

                ps.addBatch();
            }
            ps.executeBatch();
            // The rows are stored only once this commit succeeds; the finally block releases the
            // statements and result set either way.
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, statement, rs);
        }
    }

    private static void requireNumeric(String value) {
        if (value != null) {
            new BigDecimal(value);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument accepted by DateUtil.getDay.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleTaskStatusRoleNum activeRoleTaskStatusRoleNum = new ActiveRoleTaskStatusRoleNum();
            activeRoleTaskStatusRoleNum.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
