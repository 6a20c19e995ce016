/*
 * Computes all-server second-day device retention for the devices first created on lastDay, one
 * day before the given day, and stores it as one row. Two reads run first. The first gets the
 * cohort size from totalmaccreate, and the second counts how many of those devices appear in
 * realtime_activeuser on the given day. Both counts and their ratio, kept to four decimals, are
 * written under the all-zero server, channel and platform keys. A delete of the old row for
 * lastDay is queued ahead of the insert in the same batch and commit.
 */
package com.fennolor.bi.compute.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeMacSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	
	static private final String TABLE = "realtime_mac_second_left";
	
	/**
	 * Running for 2016-02-02 fills the 2016-02-01 row: the cohort is the devices first created on
	 * 2016-02-01, and the retained count is those active on logday 20160202. statementId is only
	 * logged.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement macCreateUserSelectPreparedStatement = null;
		PreparedStatement macLeftSelectPreparedStatement = null;
		ResultSet macCreateUserResultSet = null;
		ResultSet macLeftResultSet = null;
		
		
		// lastDay stays hyphenated because it is compared with createDay, while logday is the
		// compact logday value.
		String lastDay = DateUtil.getFewDaysAgoString(day, -1);
		String logday = day.replaceAll("-", "");

		// java.sql.Date.toString yields yyyy-MM-dd, which is the literal the delete matches on the
		// day column.
		String lastDayValue = new java.sql.Date(DateUtil.getDay(lastDay).getTime()).toString();
		
		try {
			// Counts devices first created on lastDay with no creation record on an earlier day.
			macCreateUserSelectPreparedStatement = getMysqlReadStatement("select count(distinct t.deviceid) from totalmaccreate t left join totalmaccreate b on t.deviceid = b.deviceid "
					+ "and b.createDay < ?  where t.createDay = ? and b.deviceid is null");
			macCreateUserSelectPreparedStatement.setString(1, lastDay);
			macCreateUserSelectPreparedStatement.setString(2, lastDay);
			macCreateUserResultSet = macCreateUserSelectPreparedStatement.executeQuery();
			// A count without group by returns exactly one row, so the loop reads it once; the 0
			// default survives only if no row comes back.
			Integer maccreatenum = 0;
			while (macCreateUserResultSet.next()) {
				maccreatenum = macCreateUserResultSet.getInt(1);
			}
			
			StringBuilder macLeftSql = new StringBuilder();
			// Devices of lastDay's cohort active during the requested day. The second join
			// drops devices created earlier.
			macLeftSql.append("select count(distinct a.deviceid) from realtime_activeuser a force index(activeuser_mac_index) ");
			macLeftSql.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? ");
			macLeftSql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? ");
			macLeftSql.append("where a.logday = ? ");
			macLeftSql.append("and b.deviceid is not null and c.deviceid is null ");
			macLeftSql.append("and b.deviceid is not null and c.deviceid is null");
			
			macLeftSelectPreparedStatement = getMysqlReadStatement(macLeftSql.toString());
			macLeftSelectPreparedStatement.setString(1, lastDay);
			macLeftSelectPreparedStatement.setString(2, lastDay);
			macLeftSelectPreparedStatement.setString(3, logday);
			
			macLeftResultSet = macLeftSelectPreparedStatement.executeQuery();
			Integer loginmacnum = 0;
			while (macLeftResultSet.next()) {
				loginmacnum = macLeftResultSet.getInt(1);
			}
			
			insertPreparedStatement = getMysqlStatement("insert into "+TABLE+" (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_second_left) values (?,?,?,?,?,?,?)");
			// The delete is queued as the first batch entry, so it runs before the insert and a
			// rerun for the same day replaces the all-zero row instead of adding a second one.
			insertPreparedStatement.addBatch("delete from "+TABLE+" where day = '"+lastDayValue+"' and serverid = '0' and channelid = '0' and platformid = '0'");
			
			insertPreparedStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(lastDay).getTime()));
			insertPreparedStatement.setString(2, "0");
			insertPreparedStatement.setString(3, "0");
			insertPreparedStatement.setString(4, "0");
			insertPreparedStatement.setInt(5, maccreatenum);
			insertPreparedStatement.setInt(6, loginmacnum);
			
			// Guards the ratio when the cohort is empty, where the float division would give NaN
			// or infinity. With 37 of 120 devices back, 37/120 = 0.30833 is kept to four decimals
			// as 0.3083.
			if (maccreatenum == 0) {
				insertPreparedStatement.setFloat(7, 0.0f);
			} else {
				insertPreparedStatement.setFloat(7, ComputeUtil.retainFourDecimal((loginmacnum*1.0f/maccreatenum)));
			}
			insertPreparedStatement.addBatch();
			insertPreparedStatement.executeBatch();
			// The delete and the insert become visible together at this commit; if any step above
			// throws, the commit is skipped.
			insertPreparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}",timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(insertPreparedStatement, macCreateUserSelectPreparedStatement, macLeftSelectPreparedStatement, macCreateUserResultSet, macLeftResultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		/*
		 *example:  RealTimeMacSecondLeft  2016-02-02 4377
		 */
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeMacSecondLeft().selectAndInsertMysql(args[0], args[1]);	
		}
	}
}
