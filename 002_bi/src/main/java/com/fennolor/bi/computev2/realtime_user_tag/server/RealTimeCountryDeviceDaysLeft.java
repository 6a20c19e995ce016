/*
 * Computes retention for devices created 1 to 29 days before the given day. For each creation day,
 * server and tag value it records the new devices, how many of them are active on the day, and
 * their ratio, in realtime_device_days_left. selectAndInsertMysql first deletes the day's
 * server-level rows. It then walks creation-day windows, running one read query per window and
 * adding its rows to a single insert batch, which is executed and committed once at the end. main
 * validates the arguments and delegates.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDeviceDaysLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_device_days_left";
	private static void requireNumber(String value) {
		if (value == null) {
			return;
		}
		try {
			new BigDecimal(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("timezone must be numeric: " + value, e);
		}
	}
	/**
	 * These two constants drive the window loop; each window spans SeqNum+1 = 4 creation days.
	 */
	private static final int days = 24;
	private static final int SeqNum =3;
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {



		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		requireNumber(timezone);

		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement preparedStatement=null;
		PreparedStatement statement=null;
		ResultSet rs=null;
		try {
			String where;
			// In multi-timezone mode, logday is widened to the neighbouring days and eventtime is
			// bounded to the local day, because a local day can cross two logday values.
			if(is_multi_timezone.equals("true")) {
				String leftLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String rightLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				where=" logday >= "+leftLogday+" and logday <= "+rightLogday+" and eventtime >= "+startTime+" and eventtime <= "+endTime;
			}else {
				String logday = day.replaceAll("-", "");
				where=" logday = "+logday+" ";
			}
			preparedStatement=getMysqlStatement("insert into realtime_device_days_left (day, timezone, serverid, channelid, platformid, createday, tagvalue, devicecreatenum, logindevicenum, device_days_left) values (?,"+timezone+",?,?,?,?,?,?,?,?)");
			// The delete runs before any insert, so a rerun replaces the day's rows for this
			// timezone; it touches only rows with a non-zero server and channel and platform '0',
			// which are the kind of rows written below.
			preparedStatement.execute("delete from realtime_device_days_left where day = '"+day+"' and timezone = "+timezone+" and serverid != '0' and channelid = '0' and platformid = '0'");
			// create days 1..29 ago, queried in chunks of SeqNum+1 days
			int size=(int) Math.ceil((days+8)/(SeqNum+1+0f));
			for(int i=0;i<size;i++){
				// Windows start at 1, 5, 9, … 29 days ago and end three days further back, so the
				// first window covers days 1 to 4 ago.
				int start= i*(SeqNum+1)+1;
				int end=start+SeqNum;
				// The window starting at 29 would end at 32, so its end is cut back to days+5 =
				// 29, leaving a one-day window; no start beyond 29 is queried.
				if(start>29) break;;
				if(end>29) end =days+5;
				// start天前
				String leftday=DateUtil.getFewDaysAgoString(day, -start);
				// end天前
				String rightday=DateUtil.getFewDaysAgoString(day, -end);


				// The previous window's result set and statement are closed before the variables
				// are reused; on the first pass both are still null.
				closeAllConnection(rs, statement);
				// Subquery a counts distinct created devices per creation day, server and tag
				// value in the window. Subquery b counts those same devices found active on the
				// day, matched on device and server. The left join with ifnull gives 0 for groups
				// where no device returned.
				statement=getMysqlReadStatement("select a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.serverid from (select createday, serverid, tagvalue, count(distinct deviceid) as newdevice from tagtotalmaccreate force index(createday_index) where createday >= '"+rightday+"' and createday <= '"+leftday+"' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by createday, serverid, tagvalue)a left join (select a.mindt, a.serverid, a.tagvalue, count(distinct a.deviceid) leftdevice from (select distinct createday as mindt,deviceid,tagvalue,serverid from tagtotalmaccreate force index(createday_index) where createday>='"+rightday+"' and createday<='"+leftday+"' and timezone="+timezone+" and serverid !=0 and channel='0' and platform=0) a inner join (select distinct deviceid, serverid from realtime_activeuser where "+where+") b on a.deviceid=b.deviceid and a.serverid = b.serverid group by a.mindt, a.serverid, a.tagvalue)b on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.serverid = b.serverid order by a.createday");
				rs=statement.executeQuery();
				Timestamp logDay = new java.sql.Timestamp(DateUtil.getDay(day).getTime());
				while(rs.next()) {
					Integer newdevice = rs.getInt(3);
					Integer leftdevice = rs.getInt(4);

					preparedStatement.setTimestamp(1,logDay);
					preparedStatement.setString(2, rs.getString(5));
					preparedStatement.setString(3, "0");
					preparedStatement.setString(4, "0");
					preparedStatement.setString(5, rs.getString(1));
					preparedStatement.setString(6, rs.getString(2));
					preparedStatement.setInt(7, newdevice);
					preparedStatement.setInt(8, leftdevice);
					// The rate is returning devices over new devices before
					// ComputeUtil.retainFourDecimal; for example 37 of 120 gives 0.30833….
					preparedStatement.setFloat(9, ComputeUtil.retainFourDecimal(leftdevice.floatValue() / newdevice.floatValue()));
					preparedStatement.addBatch();
				}
			}
				// Rows from every window are sent in one batch and committed together.
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, rs);
		}

	}
	//arg[0] 日期
	//arg[1] statementId
	//arg[2] timezone
	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			return;
		}
		String day = args[0];
		if (DateUtil.getDay(day) == null) {
			return;
		}

		new RealTimeCountryDeviceDaysLeft().selectAndInsertMysql(day, args[1], args[2]);
		
	}
}
