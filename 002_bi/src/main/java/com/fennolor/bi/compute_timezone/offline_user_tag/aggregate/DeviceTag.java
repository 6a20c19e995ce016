/*
 * Tags each not-yet-tagged device seen in the day's login and logout events with the country of
 * its earliest IP that day, adding rows to the devicetag Hive partition for the given day and
 * timezone. selectAndInsertMysql first resets that partition. It then queries the untagged devices
 * and streams them into batched multi-row inserts, and main checks the arguments and runs it once.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTag extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String dataTime, String nasId, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", dataTime, nasId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		
		ResultSet result = null;
		Statement statement = null;
		Statement insertStatement = null;
		
		// endDay and startDay come from the helper with offsets 1 and -1 and only bound which dt
		// partitions are scanned. The exact day is cut by the eventtime filter, with startTime and
		// endTime read as wall-clock times in the given timezone.
		String endDay = DateUtil.getFewDaysAgoString(dataTime, 1);
		String startDay  = DateUtil.getFewDaysAgoString(dataTime, - 1);
		long startTime = TimeUtil.strToTimestamp(dataTime + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(dataTime + " 23:59:59", timezone);
		
		try {
			
			statement = getBigDataStatement(nasId);
			// Inserts go through a second statement, because under JDBC rules executing on the
			// statement that owns the open ResultSet would close it.
			insertStatement = getBigDataStatement(nasId);

			statement.execute("insert overwrite table devicetag partition(dt='"+dataTime+"',timezone="+timezone+") select id,tagvalue from devicetag where dt = '1970-01-01'");
			
			// first_value ordered by eventtime picks each device's earliest IP. The left join with
			// b.id is null keeps only devices with no devicetag row from mOpenDate through
			// dataTime.
			result = statement.executeQuery(  "select distinct deviceid,userip from (" +
					"select deviceid, first_value(loginip) over (partition by deviceid order by eventtime) as userip from (" +
					"select eventtime, loginip, deviceid from userlogin where dt >= '"+startDay+"' and dt <= '"+endDay+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" union all " +
					"select eventtime, loginip, deviceid from userlogout where dt >= '"+startDay+"' and dt <= '"+endDay+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+")" +
					"a)a left join (select id,tagvalue from devicetag where dt >= '"+mOpenDate+"' and dt <= '"+dataTime+"')b on a.deviceid = b.id where b.id is null");
			
			StringBuffer buffer = new StringBuffer("insert into table devicetag partition(dt='"+dataTime+"',timezone="+timezone+") values ");
			int count = 0;
			while (result.next()) {
				
				String deviceId = result.getString(1);
				if (deviceId.contains("'")) {
					LOGGER.error("The wrong deviceid of userlogin on " + dataTime + " is " + deviceId);
					continue ;
				}
				
				// count++ > 0 puts a comma before every row but the first of a batch: the first
				// row takes count from 0 to 1 with no comma, and the second takes it from 1 to 2
				// with one.
				if(count++>0){
					buffer.append(",");
				}
				// A null country comes back from escapeLiteral as null, which StringBuffer appends
				// as the text null inside the quotes.
				buffer.append("('").append(escapeLiteral(deviceId)).append("', '")
						.append(escapeLiteral(IpUtil.instance().getCountryByIp(result.getString(2)))).append("')");
				// The buffer is sent and restarted every 80000 rows, so 200000 devices go out as
				// 80000, 80000 and a final 40000.
				if (count == 80000) {
					insertStatement.execute(buffer.toString());
					count = 0;
					buffer = new StringBuffer("insert into table devicetag partition(dt='"+dataTime+"',timezone="+timezone+") values ");
				}
			}
			if (count > 0) {
				insertStatement.execute(buffer.toString());
			}
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(statement, insertStatement, result);
		}
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so a\'b becomes a\\\'b; in the other
	 * order the backslash added for the quote would be doubled too.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (null == args || args.length < 3) {
			LOGGER.error("DeviceTag param error !");
		} else {
			// When DateUtil.getDay returns null for args[0], the job ends without running and
			// without a log line.
			if(null != DateUtil.getDay(args[0])) {
				new DeviceTag().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}	
	}
}
