/*
 * Counts, per attribution tracker, the devices with steplogreport events on both a given day and
 * the day before, and stores the counts in the MySQL table ammp_active_device_again. The result of
 * the big-data self-join is replayed into one MySQL batch that first deletes the existing rows for
 * that day and timezone. Dates before the open date are skipped.
 */
package com.fennolor.bi.computev2.offline.advertise.ammp;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDeviceAgain extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil=new TimeUtil();

        PreparedStatement mysql = null;
        Statement statement=null;
        ResultSet result = null;

        // Checked before any connection opens, so an early day touches neither store.
        if (!DateUtil.isOpenedDate(day)){
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }
        
        String tdy = DateUtil.getFewDaysAgoString(day,-0);
        String yday = DateUtil.getFewDaysAgoString(day,-1);
        String where_sql = "";
        String where_sql_last_day = "";
        // In multi-timezone mode, alias a is filtered to day and b to the previous day, each by a
        // dt range plus local eventtime bounds.
        if (is_multi_timezone.equals("true")){
	        String aday_btime = DateUtil.getFewDaysAgoString(day, -1);
            String aday_etime = DateUtil.getFewDaysAgoString(day, 1);
            long aday_stime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
            long aday_sendtime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
            where_sql = " a.dt >= '" + aday_btime + "' and a.dt <= '" + aday_etime + "' and a.eventtime >= " +
                    aday_stime + " and a.eventtime <= " + aday_sendtime;
            
            String yday_btime = DateUtil.getFewDaysAgoString(yday, -1);
            String yday_etime = DateUtil.getFewDaysAgoString(yday, 1);
            long yday_stime = TimeUtil.strToTimestamp(yday + " 00:00:00", timezone);
            long yday_sendtime = TimeUtil.strToTimestamp(yday + " 23:59:59", timezone);
            where_sql_last_day = " b.dt >= '" + yday_btime + "' and b.dt <= '" + yday_etime + "' and b.eventtime >= " +
                    yday_stime + " and b.eventtime <= " + yday_sendtime;
        }else{
	        where_sql = " a.dt = '" + day + "'";
	        where_sql_last_day = " b.dt >= '" + yday + "' and b.dt <= '" + yday +"'";
        }

        try
        {
        	statement=getBigDataStatement(statementId);
        	// A device counts only if it has rows in both day filters and a zlattribution entry; a
        	// device with three events today and two yesterday still counts once.
        	String sql = "select c.tracker, count(distinct a.deviceid) from steplogreport a inner join "+
        			"steplogreport b on a.deviceid = b.deviceid inner join zlattribution c on a.deviceid "+
        			"= c.deviceid where " + where_sql + " and " + where_sql_last_day +
        			" group by c.tracker";
        	result=statement.executeQuery(sql);
        	// timezone is spliced in unquoted, so it must be a numeric literal.
        	sql="insert into ammp_active_device_again (day, timezone, tracker, active_device) values (?,"+ timezone +",?,?)";
            mysql = getMysqlStatement(sql);
            // Queued ahead of the inserts so a rerun replaces the day instead of duplicating it;
            // with no result rows only this delete runs and the day is left empty.
            mysql.addBatch("delete from ammp_active_device_again where day = '"+day+"' and timezone="+timezone+"");
            Timestamp day_ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (result.next()){
            	 mysql.setTimestamp(1,day_ts);
            	 mysql.setString(2, result.getString(1));
            	 mysql.setInt(3, result.getInt(2));
            	 mysql.addBatch();
            }
            mysql.executeBatch();
            // Committed on the prepared statement's connection once the whole batch has run.
            mysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally
        {
        	closeAllConnection(mysql,statement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length!=3 || null==DateUtil.getDay(args[0])) {
            return;
        }

        ActiveDeviceAgain activeDeviceAgain=new ActiveDeviceAgain();
        activeDeviceAgain.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
