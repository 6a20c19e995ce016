/*
 * Computes 120-day device retention per channel. It takes the devices created on the day 119 days
 * before dt and counts how many appear again in dayuseractive on dt. ComputeUtil gathers both
 * counts per channel into one map. The rows are then written to device_120day_left after the old
 * rows for that cohort day are deleted, all in one batch and one commit.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device120DayLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String bigdataFlag , String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, bigdataFlag, timezone);
		timezone = new BigDecimal(timezone).toPlainString();
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preStmt = null;
		Statement stmt = null;
		ResultSet device101CreateResultSet = null;
		ResultSet device101LoglevelResultSet = null;
		// The -119 offset makes dt the 120th day, with the cohort day as day 1. A cohort day
		// before the opening date returns before any statement is opened, so the table is left
		// untouched.
		String compute_date = DateUtil.getFewDaysAgoString(dt, -119);
		if (!DateUtil.isOpenedDate(compute_date)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			stmt = getBigDataStatement(bigdataFlag);
			
			// Cohort size is the number of distinct devices created on the cohort day, counting
			// only the all-platform, all-server rows and excluding channel '0'.
			String device101CreateSql = "select channel,count(distinct deviceid) from totalmaccreate where dt = '" + compute_date+"' and timezone="+timezone
					+ " and platform = 0 and serverid = 0 and channel != '0' group by channel";
			device101CreateResultSet = stmt.executeQuery(device101CreateSql);


			
			Map<String, UserDayLeftBean> userDayLeftMap = new HashMap<String, UserDayLeftBean>();
			// Create counts are loaded first; the login pass below fills the same map.
			ComputeUtil.computeLeftUserCreateNum(device101CreateResultSet, userDayLeftMap);

			// The left join plus the not-null test keeps only cohort devices that are active on
			// dt, so a channel with no returning devices yields no row.
			String device101LoglevelSql = "select a.channel,count(distinct a.deviceid) from " + "(select distinct channel,deviceid from totalmaccreate "
					+ "where dt = '" + compute_date+"' and timezone="+timezone + " and platform = 0 and serverid = 0 " + "and channel != '0') as a " + "left join "
					+ "(select distinct deviceid from dayuseractive " + "where dt = '" + dt + "' and timezone="+timezone+") b " + "on a.deviceid = b.deviceid "
					+ "where b.deviceid is not null " + "group by a.channel";
			device101LoglevelResultSet = stmt.executeQuery(device101LoglevelSql);
			ComputeUtil.computeLeftLoginUserNum(device101LoglevelResultSet, userDayLeftMap);

			String sql = "insert into device_120day_left (day,timezone,channelid,devicecreatenum,logindevicenum,leftnum) values (?,"+ timezone +",?,?,?,?)";
			preStmt = getMysqlStatement(sql);
			String deleSql = "delete from device_120day_left where day = '" + compute_date +"' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezone+"";

			// As the first batch entry, the delete runs before the inserts and shares their
			// commit; with an empty map it is the only statement sent.
			preStmt.addBatch(deleSql);

			// Rows are stamped with the cohort day, not dt, which matches the day filter in the
			// delete.
			Timestamp dayTime = new Timestamp(DateUtil.getDay(compute_date).getTime());
			Set<Map.Entry<String, UserDayLeftBean>> entrySet = userDayLeftMap.entrySet();
			for (Map.Entry<String, UserDayLeftBean> entry : entrySet) {
				UserDayLeftBean userDayLeftBean = entry.getValue();
				preStmt.setTimestamp(1, dayTime);
				preStmt.setString(2, userDayLeftBean.getId());
				preStmt.setInt(3, userDayLeftBean.getUserCreateNum());
				preStmt.setInt(4, userDayLeftBean.getLoginUserNum());
				preStmt.setFloat(5, userDayLeftBean.getDayLeft());
				preStmt.addBatch();
			}
			preStmt.executeBatch();
			preStmt.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preStmt, stmt, device101CreateResultSet, device101LoglevelResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with three arguments and a parseable day.
		if (args.length == 3 && DateUtil.getDay(args[0])!=null) {
			Device120DayLeft d = new Device120DayLeft();
			d.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
