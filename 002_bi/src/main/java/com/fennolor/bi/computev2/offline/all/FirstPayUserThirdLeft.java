/*
 * Measures pay-day retention three days out for the server, channel and platform slice that is all
 * 0. It counts distinct payers in payuser on the pay day, at offset -2 from the run date. It then
 * counts how many of those users have a dayuseractive record on the run date. It stores beforenum,
 * afternum and their ratio in firstpay_user_third_left. A queued delete removes the old row for
 * that pay day and timezone, and both statements commit together.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 首次付费用户存留 （3天后）
 */
public class FirstPayUserThirdLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * The row is written under the pay day, not under the date that was passed in.
	 */
	@Override
	public void selectAndInsertMysql(String date, String id,String dbtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, id,dbtimezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement ps=null;
		Statement stmtBigData=null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		// Offset -2 gives three days counting both ends: a run on the 10th scores payers of the
		// 8th.
		String firstPayDay = DateUtil.getFewDaysAgoString(date, -2);
		Boolean isOpenDay = DateUtil.isOpenedDate(firstPayDay);
		// Leaving here precedes every query, so nothing is deleted or written for days that
		// DateUtil.isOpenedDate rejects.
		if (!isOpenDay) {
			LOGGER.info("earlier than open date, exit!");
			return;// 不属于开服后日期，则不进行该项计算
		}
		try {
			stmtBigData  = getBigDataStatement(id);
			String sql = "select count(distinct userid) from payuser where dt= '"+firstPayDay+"' and timezone="+dbtimezone+" and platform = 0 and serverid = 0 and channel = '0'";
			rs = stmtBigData.executeQuery(sql);
			int todayPayUser = 0;
			// The count query returns one row. If it returns none, the initial 0 stays and the
			// insert below is skipped.
			while (rs.next()) {
				todayPayUser = rs.getInt(1);
			}
			// Only payers whose user id also appears among date's active users survive the "is not
			// null" filter.
			sql = "select count(distinct a.userid) from (select distinct userid from payuser where dt= '"+firstPayDay+"' and timezone="+dbtimezone+" and platform = 0 and serverid = 0 and channel = '0')"
					+ " as a left join (select distinct userid from dayuseractive where dt = '"+date+"' and timezone="+dbtimezone+") b on a.userid = b.userid where b.userid is not null";
			rs1 = stmtBigData.executeQuery(sql);
			int dayUserActive = 0;
			while (rs1.next()) {
				dayUserActive = rs1.getInt(1);
			}
			String insertSql = "insert into firstpay_user_third_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_third_left) values (?,"+dbtimezone+",?,?,?,?,?,?)";
			ps = getMysqlStatement(insertSql);
			// Sent in the same batch as the insert and ahead of it, so the previous value for this
			// pay day and timezone is replaced.
			String deleteSql = "delete from firstpay_user_third_left where day = '"+firstPayDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			ps.addBatch(deleteSql);
			Timestamp day = new Timestamp(DateUtil.getDay(firstPayDay).getTime());
			// A day with no payers gets no row and no division by zero, yet its old row is still
			// deleted.
			if (todayPayUser > 0) {
				ps.setTimestamp(1, day);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setInt(5, todayPayUser);
				ps.setInt(6, dayUserActive);
				// Example: 80 payers and 20 still active gives afternum 20 and a ratio of 20/80 =
				// 0.25.
				ps.setFloat(7, ComputeUtil.retainFourDecimal( (float)dayUserActive / (float)todayPayUser));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", t.getTimeAndReset());
		} finally {
			closeAllConnection(ps, stmtBigData,rs,rs1);
		}
	}
	
	
	/**
	 * Only with three arguments and a parseable first date, which DateUtil.getDay checks, is the
	 * calculation run. Otherwise the method returns silently.
	 */
	public static void main(String[] args) throws Exception{
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				FirstPayUserThirdLeft compute = new FirstPayUserThirdLeft();
				compute.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
