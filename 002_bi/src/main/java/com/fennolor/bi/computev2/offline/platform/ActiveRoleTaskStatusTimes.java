/*
 * Totals, for one day and timezone, how many task rows and how much passtime each platform logged
 * for each task and status. It writes the totals to active_role_task_status_times. The day filter
 * and the grouped query over task rows run on the big-data statement. Each result row is bound
 * into a MySQL insert batch that is committed at the end.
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

public class ActiveRoleTaskStatusTimes extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // A non-numeric timezone fails here with NumberFormatException, before it is used in query
        // text.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        String timeCondition = "";
        try {
            // Multi-timezone mode scans dt from the day before through the day after. It then
            // limits eventtime to the local day in this timezone, since the partitions alone may
            // not line up with it.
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
            // count(logid) counts rows with a non-null logid, not distinct roles, so one role
            // finishing a task three times adds 3. sum(passtime) adds their passtime values.
            String sql = "select platform,taskid,status,count(logid),sum(passtime) from task where "
                    + timeCondition
                    + " group by platform,taskid,status";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_task_status_times (day,timezone,platformid,taskid,status,times,sumpasstime) values (?,"+timezone+",?,?,?,?,?)");
            ps.addBatch("delete from active_role_task_status_times where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            // Columns 4 and 5 are read with getInt, so totals are taken as int values before they
            // are stored in times and sumpasstime.
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));
                ps.setInt(5,rs.getInt(4));
                ps.setInt(6,rs.getInt(5));
                ps.addBatch();
            }
            ps.executeBatch();
            // Nothing written by the batch is stored until this commit; the finally block closes
            // the statements and result set regardless.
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
        // Does nothing unless given exactly three arguments with a parseable first day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleTaskStatusTimes activeRoleTaskStatusTimes = new ActiveRoleTaskStatusTimes();
            activeRoleTaskStatusTimes.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
