/*
 * Counts, for one day and timezone, the distinct devices that were active and carry a tag but have
 * no creation row in totalmaccreate between mOpenDate and the day before, grouped by tag value.
 * selectAndInsertMysql builds the SQL by concatenation, picks an eventtime window or a plain
 * logday match, and switches to reading totalmaccreate alone when realtime_compute_byHour is
 * "true". Each tag's count is upserted into realtime_new_device_tag under a five-minute "HH:mm"
 * label, with serverid, channelid and platformid fixed to "0", as one committed batch.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewDevice extends SQLBase
{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device_tag";
	
	@Override
	public void selectAndInsertMysql( String day, String statementId, String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement pStatement = null;
        PreparedStatement selectPstatement =null;
        ResultSet rs = null;
        try
        {
			String selectSql;
			String sql;
			String timeColumn;
			
			String table = "";
			String condition = "";
			// A non-null adid_deviceid_num turns on an anti-join against remove_deviceid
			// (devicetype 1, day from mOpenDate on); table goes into the inner subquery's join and
			// condition after its where clause.
			if (adid_deviceid_num != null){
				table = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate + "' and d.devicetype = 1 ";
				condition = " and d.deviceid is null ";
			}
			
			// multi-timezone: scan the neighbouring logdays and keep only events inside the local day
			if(is_multi_timezone.equals("true")){
				// The logday range covers the days on either side of day, because a day in the
				// given timezone can spill onto neighbouring logdays; the eventtime bounds below
				// then keep only that day's 00:00:00 to 23:59:59 in timezone.
				String prevDay =DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String afterDay =DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long minTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long maxTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				// The latest eventtime is floored to a 300-second step, e.g. 1000 becomes 900,
				// then shifted by (timezone-8) hours, so timezone 3 moves it back 300 minutes.
				selectSql =" date_add(from_unixtime(floor(max(eventtime)/300)*300),interval (("+ timezone +"-8)*60) minute) as fiveMinute ";
				sql = " a.logday >="+prevDay+" and a.logday <="+afterDay+" and a.eventtime >="+minTime+" and a.eventtime <="+maxTime+" ";
				timeColumn = "eventtime";
			}else {
				String row = day.replaceAll("-", "");
				// Floors the latest logtime to five minutes, e.g. 10:07:42 becomes 10:05:00.
				selectSql =" from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) ";
				sql = " a.logday = "+row+" ";
				timeColumn = "logtime";
			}
			
			// The scalar subquery puts the same fiveminute value on every row; the inner join
			// drops devices with no tag row, and the left join with "c.deviceid is null" drops
			// devices created earlier in this timezone.
			String sql1 = "select (select "+selectSql+" from realtime_activeuser a force index(activeuser_logday_index) where "+sql+") as fiveminute,"
					+ " b.tagvalue, count(distinct a.deviceid) as nums from "
					+ "(select a.deviceid, "+timeColumn+" from realtime_activeuser a force index(activeuser_logday_index) "+table
					+ "	where "+sql+condition+")a inner join realtime_deviceid_tag b on a.deviceid=b.deviceid "
					+ "left join totalmaccreate c on a.deviceid=c.deviceid and c.createday >='"+mOpenDate+"' and c.createday <'"+day+"' and c.timezone = "+timezone+" where c.deviceid is null group by b.tagvalue";
			// Counts straight from totalmaccreate rows created on day, skipping empty tag values,
			// with the label taken from that table's latest logtime.
			if ("true".equals(realtime_compute_byHour)){
				sql1 = "select (select from_unixtime(floor(unix_timestamp(max(logtime))/300)*300) from totalmaccreate where createday = '" + day + "' and timezone = " + timezone + 
						") as fiveminute, tagvalue, count(distinct deviceid) from totalmaccreate where createday = '" + day + "' and timezone = " + timezone + " and tagvalue != '' group by tagvalue";
			}
            selectPstatement = getMysqlReadStatement(sql1);
            rs = selectPstatement.executeQuery();

            // When a row hits an existing key, ON DUPLICATE KEY replaces only new_device, so a
            // rerun overwrites counts instead of failing.
            String insertSql = "insert into realtime_new_device_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,new_device) values (?,"+timezone+",?,?,?,?,?,?)" +
                    " ON DUPLICATE KEY UPDATE new_device=VALUES(new_device)";
            pStatement = getMysqlStatement(insertSql);
            Timestamp timestamp =new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                pStatement.setTimestamp(1, timestamp);
                // Keeps characters 11 to 15 of the fiveminute string, e.g. "... 10:05:00" becomes
                // "10:05".
                pStatement.setString(2, rs.getString(1).substring(11,16));
                pStatement.setString(3, "0" );
                pStatement.setString(4,"0");
                pStatement.setString(5,"0");
                // A null tag value is stored as "Unknown".
                pStatement.setString(6,rs.getString(2)==null?"Unknown":rs.getString(2));
                pStatement.setInt(7,rs.getInt(3));
                pStatement.addBatch();
            }
            pStatement.executeBatch();
            pStatement.getConnection().commit();
	        LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        }
        finally
        {
            closeAllConnection(selectPstatement,pStatement,rs);
        }
	}
	/**
	 * Runs only with exactly three arguments and a first one that DateUtil.getDay parses to
	 * non-null; otherwise it returns without doing anything.
	 */
	public static void main(String[] args)throws Exception
	{
		if(args.length == 3 && DateUtil.getDay(args[0]) != null)
			new RealTimeCountryNewDevice().selectAndInsertMysql(args[0],args[1], args[2]);
	}

}
