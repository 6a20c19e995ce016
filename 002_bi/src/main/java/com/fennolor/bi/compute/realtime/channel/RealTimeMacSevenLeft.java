/*
 * Computes seven-day device retention per channel for the cohort day found with offset -6 from
 * day. A base query counts devices per channel whose first creation is that day. A second query
 * counts those devices active on day. Both results are merged into one map from channel to
 * UserDayLeftBean by the two ComputeUtil calls. One batch then deletes the cohort day's channel
 * rows, inserts a row per map entry and is committed once.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 7日次日留存，mysql表
 */
public class RealTimeMacSevenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_mac_seven_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null, readMysqlPs1 = null, readMysqlPs2 = null;
		ResultSet rs = null, rs1 = null;
		// Offset -6 sets the cohort so that it and day span seven days counting both ends. The
		// same string feeds all createDay placeholders and the row date.
		String dayToString = DateUtil.getFewDaysAgoString(day, -6);
		String logday = day.replaceAll("-", "");
		try {
			// Only devices whose first creation is the cohort day are counted as
			// the base.
			readMysqlPs1 = getMysqlReadStatement("select t.channel,count(distinct t.deviceid) from totalmaccreate t " +
					"left join totalmaccreate b " +
					" on t.deviceid = b.deviceid " +
					" and b.createDay < ?" +
					" where t.createDay = ? and b.deviceid is null group by t.channel");
			readMysqlPs1.setString(1, dayToString);
			readMysqlPs1.setString(2, dayToString);
			rs = readMysqlPs1.executeQuery();
			// Channel id to bean. The base query here keeps every channel, including '0'.
			Map<String, UserDayLeftBean> batch = new HashMap<>();
			ComputeUtil.computeLeftUserCreateNum(rs, batch);
			StringBuilder sql = new StringBuilder();
			// Join b must match a creation row on the cohort day and join c must find no earlier
			// one. Counts are grouped by the creation channel b.channel.
			sql.append("select b.channel,count(distinct a.deviceid) from ");
			sql.append("realtime_activeuser a ");
			sql.append("left join totalmaccreate b on a.deviceid = b.deviceid and b.createDay = ? ");
			sql.append("left join totalmaccreate c on c.deviceid = b.deviceid and c.createDay < ? ");
			sql.append("where a.logday = ? ");
			sql.append("and b.deviceid is not null and c.deviceid is null group by b.channel");

			readMysqlPs2 = getMysqlReadStatement(sql.toString());
			readMysqlPs2.setString(1, dayToString);
			readMysqlPs2.setString(2, dayToString);
			// logday is the given day in compact form.
			readMysqlPs2.setString(3, logday);
			rs1 = readMysqlPs2.executeQuery();
			// Must come after computeLeftUserCreateNum, since both fill the same batch map.
			ComputeUtil.computeLeftLoginUserNum(rs1, batch);
			ps = getMysqlStatement("insert into " + TABLE + " (day,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_seven_left" +
					") values (?,'0',?,'0',?,?,?)");
			// Runs first in the batch, so the cohort day's rows with channelid other than '0' are
			// gone before the inserts land.
			ps.addBatch("delete from " + TABLE + " where day = '" + dayToString + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
			Timestamp curDay = new Timestamp(DateUtil.getDay(dayToString).getTime());
			for (Map.Entry<String, UserDayLeftBean> entry : batch.entrySet()) {
				UserDayLeftBean value = entry.getValue();
				ps.setTimestamp(1, curDay);
				ps.setString(2, value.getId());
				ps.setInt(3, value.getUserCreateNum());
				ps.setInt(4, value.getLoginUserNum());
				ps.setFloat(5, value.getDayLeft());
				ps.addBatch();
			}
			// The delete and every insert are sent together and then committed once.
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, readMysqlPs1, readMysqlPs2, rs, rs1);
		}
	}


	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null)
			new RealTimeMacSevenLeft().selectAndInsertMysql(args[0], args[1]);
	}
}
