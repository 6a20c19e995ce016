/*
 * Computes how many of one pay day's payers are still active on the run date. The pay day is at
 * offset -5 from the run date. The result goes to MySQL table firstpay_user_six_left for the slice
 * where server, channel and platform are all 0. Two big-data counts are taken: the distinct payers
 * in payuser, and how many of those users appear in dayuseractive on the run date. Both counts and
 * their ratio replace the stored row for that pay day and timezone.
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
 * 首次付费用户存留 （6天后）
 */
public class FirstPayUserSixLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * dbtimezone is spliced as a bare value into every query, delete and insert. The stored row is
	 * keyed by the pay day, not by date.
	 */
	@Override
	public void selectAndInsertMysql(String date, String id,String dbtimezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", date, id,dbtimezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement ps=null;
		Statement stmtBigData=null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		// Offset -5 makes the pay day and date span six days counting both ends: a date of the
		// 10th measures payers of the 5th.
		String firstPayDay = DateUtil.getFewDaysAgoString(date, -5);
		Boolean isOpenDay = DateUtil.isOpenedDate(firstPayDay);
		// This return happens before any statement is opened, so an earlier stored row for that
		// day stays as it was.
		if (!isOpenDay) {
			LOGGER.info("earlier than open date, exit!");
			return;// 不属于开服后日期，则不进行该项计算
		}
		try {
			stmtBigData  = getBigDataStatement(id);
			String sql = "select count(distinct userid) from payuser where dt = '"+firstPayDay+"' and timezone="+dbtimezone+" and platform = 0 and serverid = 0 and channel = '0'";
			rs = stmtBigData.executeQuery(sql);
			Integer todayPayUser = 0;
			while (rs.next()) {
				todayPayUser = rs.getInt(1);
			}
			// The left join followed by "b.userid is not null" keeps only payers who also have an
			// active record on date. It counts the retained part of the first query's users.
			sql = "select count(distinct a.userid) from (select distinct userid from payuser where dt = '"+firstPayDay+"' and timezone="+dbtimezone+" and platform = 0 and serverid = 0 and channel = '0')"
					+ " as a left join (select distinct userid from dayuseractive where dt = '"+date+"' and timezone="+dbtimezone+") b on a.userid = b.userid where b.userid is not null";
			rs1 = stmtBigData.executeQuery(sql);
			Integer dayUserActive = 0;
			while (rs1.next()) {
				dayUserActive = rs1.getInt(1);
			}
			
			String insertSql = "insert into firstpay_user_six_left (day,timezone,serverid,channelid,platformid,beforenum,afternum,firstpay_user_six_left) values (?,"+dbtimezone+",?,?,?,?,?,?)";
			ps = getMysqlStatement(insertSql);
			// The delete is queued ahead of the insert, so a rerun replaces the row instead of
			// adding a second one.
			String deleteSql = "delete from firstpay_user_six_left where day = '"+firstPayDay+"' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+dbtimezone+"";
			ps.addBatch(deleteSql);
			Timestamp day = new Timestamp(DateUtil.getDay(firstPayDay).getTime());
			// With zero payers the insert is skipped, which avoids dividing by zero. The delete
			// still runs, so the day is left with no row.
			if (todayPayUser > 0){
				ps.setTimestamp(1, day);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setInt(5, todayPayUser);
				ps.setInt(6, dayUserActive);
				// Example: 200 payers with 37 of them active gives 37/200 = 0.185, passed through
				// ComputeUtil.retainFourDecimal.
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
	 * Runs only with exactly three arguments (date, statement id, timezone) and a date that
	 * DateUtil.getDay does not return null for. In any other case it exits silently.
	 */
	public static void main(String[] args) throws Exception{
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null) {
				FirstPayUserSixLeft compute = new FirstPayUserSixLeft();
				compute.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
