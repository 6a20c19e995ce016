/*
 * Computes third-day device retention. For devices created two days before the given day, it
 * counts per server and tag value how many are active on the given day, and stores the result in
 * realtime_device_third_left_tag under the creation day. selectAndInsertMysql loads creation
 * counts and then returning counts into one map of UserDayLeftBean through ComputeUtil. It then
 * clears the creation day's server-level rows, inserts one row per entry, and commits once. main
 * checks the arguments and delegates.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryDeviceThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_device_third_left_tag";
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
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		requireNumber(timezone);

		TimeUtil timeUtil=new TimeUtil();
		PreparedStatement preparedStatement=null;
		PreparedStatement statementNew = null,statementLeft = null;
		ResultSet rsNew = null,rsLeft = null;
		// The offset -2 moves two days back, so devices created two days earlier are measured
		// against activity on day; rows are dated with dayAhead.
		String dayAhead = DateUtil.getFewDaysAgoString(day, -2);
		try {
			String where;
			// Activity is always filtered on the given day; multi-timezone mode spans the adjacent
			// logdays and bounds eventtime to the local day's first and last second.
			if(is_multi_timezone.equals("true")) {
				String leftLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String rightLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				where=" logday >=" + leftLogday +" and logday <=" + rightLogday + " and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
			}else {
				String logday = day.replaceAll("-", "");
				where=" logday = "+logday+" ";
			}
			// Counts distinct devices created on dayAhead per server and tag value, restricted to
			// platform 0, channel '0' and a non-zero server.
			statementNew = getMysqlReadStatement("select serverid, tagvalue, count(distinct deviceid) from tagtotalmaccreate where createDay = '"+dayAhead+"' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue");
			rsNew = statementNew.executeQuery();
			Map<String,UserDayLeftBean> userNewDevice = new HashMap<>();
			// The map is first filled with creation counts; the merge below adds login counts to
			// the same entries, so the order of these two steps matters.
			ComputeUtil.computeLeftUserCreateNumById(rsNew, userNewDevice);

			// The inner join on device and server keeps only created devices also active on the
			// day, which gives the returning count per server and tag value.
			statementLeft = getMysqlReadStatement("select a.serverid, a.tagvalue, count(distinct a.deviceid) from (select distinct serverid, tagvalue, deviceid from tagtotalmaccreate where createDay = '"+dayAhead+"' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0')a inner join (select distinct serverid, deviceid from realtime_activeuser where "+where+")b on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid, a.tagvalue");
			rsLeft = statementLeft.executeQuery();
			ComputeUtil.computeLeftLoginUserNumById(rsLeft, userNewDevice);

			preparedStatement = getMysqlStatement("insert into realtime_device_third_left_tag (day, timezone, serverid, channelid, platformid, tagvalue, devicecreatenum, logindevicenum, device_left_rate) values (?,"+timezone+",?,'0','0',?,?,?,?)");
			// The delete uses dayAhead, the same date as the inserts, so a rerun replaces rather
			// than duplicates this creation day's rows.
			preparedStatement.execute("delete from realtime_device_third_left_tag where day = '"+dayAhead+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'");

			Timestamp logDay = new java.sql.Timestamp(DateUtil.getDay(dayAhead).getTime());
			for(Map.Entry<String,UserDayLeftBean> entry : userNewDevice.entrySet()){
				UserDayLeftBean userDayLeftBean = entry.getValue();
				String tagvalue = userDayLeftBean.getId();
				// The id is split at its first "_" only, as server then tag; a tag containing "_"
				// stays whole.
				String serverid = tagvalue.split("_", 2)[0];
				tagvalue = tagvalue.split("_", 2)[1];
				preparedStatement.setTimestamp(1,logDay);
				preparedStatement.setString(2, serverid);
				preparedStatement.setString(3, tagvalue);
				preparedStatement.setInt(4, userDayLeftBean.getUserCreateNum());
				preparedStatement.setInt(5, userDayLeftBean.getLoginUserNum());
				// getDayLeft returns the rate already held in the bean, which pairs with the two
				// counts set just above.
				preparedStatement.setFloat(6, userDayLeftBean.getDayLeft());
				preparedStatement.addBatch();
			}

			// The whole batch is executed and then committed once.
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statementNew, statementLeft, rsNew, rsLeft);
		}

	}
	//arg[0] 日期
	//arg[1] statementId
	//arg[2] timezone
	public static void main(String[] args) throws Exception {
		// A wrong argument count or an unparseable date returns without computing.
		if (args.length != 3) {
			return;
		}
		String day = args[0];
		if (DateUtil.getDay(day) == null) {
			return;
		}


		RealTimeCountryDeviceThirdLeft constantCompute= new RealTimeCountryDeviceThirdLeft();
		constantCompute.selectAndInsertMysql(day, args[1], args[2]);

	}
}
