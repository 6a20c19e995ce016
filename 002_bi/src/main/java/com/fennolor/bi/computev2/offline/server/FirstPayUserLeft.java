/*
 * Counts, for one day and timezone, how many users who paid on each of a fixed set of earlier
 * dates were active on that day, split by activity tag and server, and stores the counts in the
 * MySQL table firstpay_user_left. selectAndInsertMysql opens a MaxCompute statement and a MySQL
 * insert statement. It then clears the day's per-server rows and runs one MaxCompute query per
 * offset in days. Every result row is batched, and one commit follows at the end.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/**
	 * Day offsets, each turned into a payment date: every offset from 1 to 59, then steps of 30 up
	 * to 359, then steps of 60 up to 719, giving one createdate per offset.
	 */
	private static final int[] days = new int[]{ 
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35,
			36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 89, 119, 149, 179, 209, 239, 269, 299, 329,
			359, 419, 479, 539, 599, 659, 719};

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil tu = new TimeUtil();		
		PreparedStatement preStatementMysql = null;
		Statement stmtMaxCompute = null;
		ResultSet rs = null;
		try {
			// MAXCOMPUTE
			stmtMaxCompute = getBigDataStatement(statementId);			
			
			// MYSQL
			String sqlMysql = "insert into firstpay_user_left(logdate,timezone,tagvalue,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?,?,?)";
			// The delete below runs at once through execute, before any row is batched, so a rerun
			// for the same day and timezone replaces its per-server rows instead of adding to
			// them.
			preStatementMysql = getMysqlStatement(sqlMysql);
			
			// 首先清除老的数据
			preStatementMysql.execute("delete from firstpay_user_left where logdate = '"+ day +
					"' and timezone = " + timezone + " and serverid!='0' and channelid='0' and platformid='0'");

			for (int i = 0; i < days.length; i++) {
				int beforeDay = days[i];
				
				// The negated offset goes to DateUtil.getFewDaysAgoString; when
				// DateUtil.isOpenedDate rejects the result, that offset adds no rows and the loop
				// moves on.
				String beforeDate = DateUtil.getFewDaysAgoString(day, -beforeDay);
				if(!DateUtil.isOpenedDate(beforeDate)){
					continue;
				}
				
				// The inner join counts a payer once per activity tag they have on day, so a user
				// active under two tags adds to both counts; serverid comes from the payment side.
				String sql = "select b.tagvalue, a.serverid, count(distinct a.userid) from " +
						" (select distinct serverid, userid from payuser where dt = '" + beforeDate + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0')a " + 
						" inner join (select distinct tagvalue, serverid, userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + 
						") b on a.userid = b.userid group by b.tagvalue, a.serverid";
				
				rs = stmtMaxCompute.executeQuery(sql);	
				
				while (rs.next()) {
					preStatementMysql.setString(1, day);
					// timezone must parse as an int here, or a NumberFormatException ends the run
					// before the commit.
					preStatementMysql.setInt(2, Integer.parseInt(timezone));
					preStatementMysql.setString(3, rs.getString(1));
					preStatementMysql.setString(4, rs.getString(2));

					preStatementMysql.setString(5, "0");
					preStatementMysql.setString(6, "0");
					// createdate holds the payment date, so one day yields up to one row per
					// offset, tag and server.
					preStatementMysql.setString(7, beforeDate);
					preStatementMysql.setInt(8, rs.getInt(3));
					preStatementMysql.addBatch();
				}
			}

			// All offsets share one batch and one commit.
			preStatementMysql.executeBatch();
			// 提交
			preStatementMysql.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());

		} finally {
			closeAllConnection(preStatementMysql, stmtMaxCompute, rs);
		}
	}

	/**
	 * Runs only with exactly three arguments (day, statement id, timezone) and a day that
	 * DateUtil.getDay does not return null for; otherwise it does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null ) {
				FirstPayUserLeft firstPayUserLeft = new FirstPayUserLeft();
				firstPayUserLeft.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

	
}
