/*
 * Counts, for one day and timezone, how many roles had their last event of the day in each
 * instance on each platform. It runs one aggregate query over instance rows through the inherited
 * getBigDataStatement. Each result row is then bound into a batched insert on
 * active_role_instance_stay from getMysqlStatement, and the batch is committed.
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

public class ActiveRoleInstanceStay extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        // Throws NumberFormatException when timezone is not numeric, before timezone is
        // concatenated into SQL text below. A null timezone is not checked.
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        String timeCondition = "";
        try {
            // A dt partition alone may not match the local day in this timezone, so this branch
            // reads dt from the day before through the day after. It then narrows eventtime to
            // day's 00:00:00 through 23:59:59 in the given timezone. The other branch reads the
            // single dt partition.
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
            // Subquery a takes each role's latest logtime in the window, and the join back on role
            // and logtime recovers the instance of that row. Example: a role logged at 10:00 in
            // instance 5 and at 18:00 in instance 7 counts once, for instance 7. Rows tied at the
            // maximum logtime count the role in each tied instance.
            String sql = "select b.platform,b.instancetid,count(distinct b.roleid) from (select roleid,max(logtime) as logtime from instance where "
                    + timeCondition
                    + " group by roleid) as a left join (select logtime,platform,roleid,instancetid from instance where "
                    + timeCondition + ") as b on a.roleid = b.roleid and a.logtime = b.logtime where b.logtime is not null group by b.platform,b.instancetid";
            rs = statement.executeQuery(sql);
            ps = getMysqlStatement("insert into active_role_instance_stay (day,timezone,platformid,instancetid,rolenum) values (?,"+timezone+",?,?,?)");
            ps.addBatch("delete from active_role_instance_stay where day = '"+day+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
            // Every inserted row carries this same day timestamp; result columns 1 to 3 fill
            // platformid, instancetid and rolenum.
            Timestamp dayTemp = new Timestamp(DateUtil.getDay(day).getTime());
            while(rs.next()){
                ps.setTimestamp(1,dayTemp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.setInt(4,rs.getInt(3));

                ps.addBatch();
            }
            ps.executeBatch();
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
        // Runs only with exactly three arguments and a first argument that DateUtil.getDay
        // accepts; otherwise it returns without doing anything.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleInstanceStay activeRoleInstanceStay = new ActiveRoleInstanceStay();
            activeRoleInstanceStay.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
