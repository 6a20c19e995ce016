/*
 * Recomputes one day's hourly recharge totals per platform and tag value and rewrites them into
 * realtime_cashadd_tag_by_hour. The read query sums cashadd per hour prefix, platform and tag.
 * RealTimeComputeUtil.getByHourById converts the result set into UserResultObj rows carrying hour,
 * id, tag value and result. The write phase queues a delete of the day's per-platform rows, then
 * one insert per row, and executes the whole batch with a single commit.
 */
package com.fennolor.bi.compute.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 充值金额
 */
public class RealTimeCountryCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_cashadd_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement insertStatement = null;
		PreparedStatement selectStatement = null;
		ResultSet resultSet = null;
		// Turns yyyy-MM-dd into the yyyyMMdd form that logday is compared with.
		String logday = day.replaceAll("-", "");
		String sql = null;
		try {
			// Grouping is by hour prefix "yyyy-MM-dd HH", platform and tagvalue. The left join
			// keeps untagged recharges with a null tag.
			sql = "select substring(a.logtime,1,13), a.platform, t.tagvalue, sum(a.cashadd) from realtime_addcash a "
					+ "left join realtime_tag t "
					+ "on a.userid = t.userid  "
					+ "where a.logday = "+ logday +" "
					+ "group by substring(a.logtime,1,13), a.platform, t.tagvalue order by a.platform";

			selectStatement = getMysqlReadStatement(sql);
			resultSet = selectStatement.executeQuery();

			// The inserts are built from this list alone, so the list's size, not the result set's
			// row count, fixes how many rows are written.
			List<UserResultObj> dataList = RealTimeComputeUtil.getByHourById(resultSet, day);

			// The platformid column is bound to the id, and channelid stays '0'.
			insertStatement = getMysqlStatement("insert into " + TABLE + " "
					+ "(day,hour,serverid,channelid,platformid,tagvalue,cashadd) "
					+ "values (?,?,'0','0',?,?,?)");
			// Only the per-platform rows (channel and server '0') are cleared. This delete is
			// queued first, so it runs before the inserts and is committed with them.
			insertStatement.addBatch("delete from " + TABLE + " where day = '"
					+ day + "' and channelid = '0' and platformid != '0'" + " and serverid = '0'");
			Timestamp sqlDay = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj data : dataList) {
				Integer hour = data.getHour();
				String id = data.getId();
				String tagValue = data.getTagvalue();
				// hour and res are unboxed by setInt, so a null in either throws before the batch
				// runs and nothing is committed.
				Integer res = data.getRes();
				insertStatement.setTimestamp(1, sqlDay);
				insertStatement.setInt(2, hour);
				insertStatement.setString(3, id);
				insertStatement.setString(4, tagValue);
				insertStatement.setInt(5, res);
				insertStatement.addBatch();
			}
			// The queued delete runs first, then the inserts in the order they were added.
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes the statements and result set even when a step throws.
			closeAllConnection(selectStatement, insertStatement, resultSet);
		}
	}


	public static void main(String[] args) throws Exception {
		// Exactly two arguments and a parseable day are required; otherwise nothing runs.
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new RealTimeCountryCashAddByHour().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
