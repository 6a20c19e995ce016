/*
 * Counts, for one day and timezone, how many roles had their last task event of the day on each
 * task and platform. It writes the counts to active_role_task_stay. The big-data query finds each
 * role's final task row, then groups those rows. The counts are inserted through one MySQL batch
 * and committed.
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

public class ActiveRoleTaskStay extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // Throws NumberFormatException if timezone is not numeric, before it is concatenated into
        // SQL.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        String timeCondition = "";
        try {
            // Multi-timezone mode reads dt from the day before through the day after. It then
            // bounds eventtime to the day's start and end in this timezone, so rows are kept by
            // local day rather than by partition. Otherwise only dt = day is read.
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
            // Subquery a picks each role's maximum logtime, and the join finds the task on that
            // row. Example: a role logging task 101 at 09:00 and task 205 at 21:00 counts only for
            // task 205. Rows tied at the maximum logtime count the role under each tied task.
            String sql = "select b.platform,b.taskid,count(distinct b.roleid) from (select roleid,max(logtime) as logtime from task where "
                    + timeCondition
                    + " group by roleid) as a left join (select logtime,platform,roleid,taskid from task where "
                    + timeCondition + ") as b on a.roleid = b.roleid and a.logtime = b.logtime where b.logtime is not null group by b.platform,b.taskid";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_task_stay (day,timezone,platformid,taskid,rolenum) values (?,"+timezone+",?,?,?)");
            ps.addBatch("delete from active_role_task_stay where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            // Every inserted row uses this one timestamp for day.
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            // Result columns 1 to 3 fill platformid, taskid and rolenum.
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));

                ps.addBatch();
            }
            ps.executeBatch();
            // The batch's rows are stored only after this commit; cleanup in finally runs whether
            // or not it succeeds.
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
        // Starts the job only with exactly three arguments whose first parses as a day.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleTaskStay activeRoleTaskStay = new ActiveRoleTaskStay();
            activeRoleTaskStay.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
