/*
 * Totals a day's payment amount and order count per payment type for one timezone, and stores them
 * in addcash_balance under the zero server, channel and platform. The where clause is built as in
 * the user-structure job, then the third-party channel flag picks one of two queries. The delete
 * for that day and timezone is queued first in the same batch as the inserts, and all are
 * committed together.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>描述：</b>充值金额统计表<br>
 *
 */
public class AddcashBalance extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementKey, String tz) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementKey, tz);
		TimeUtil tu = new TimeUtil();
		PreparedStatement psStatement = null;
		ResultSet rs = null;
		Statement statement = null;
		try {
			// 根据是否有多时区配置，生成where 条件
			String whereCond = "";
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(day, -1);
				String endDay = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", tz);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", tz);
				whereCond = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startTime
						+ " and eventtime <= " + endTime + " ";
			} else {
				whereCond = " dt = '" + day + "' ";
			}
			
			
			
			statement = getBigDataStatement(statementKey);
			String sql;
			// 开启第三方渠道标记时，第三方渠道付费单独归为 addtype 2，其余归为 addtype 1
			if (ifornot_thirdpay_channel.equals("true")) {
				sql="select 1 as addtype,sum(cashadd),count(outerorderid) as num "
						+ "from addcash where " + whereCond + " and (bitand(addtype, 2) != 2 or (bitand(addtype, 2) = 2 and thirdpay_channel = '0')) "+
						"union all " + 
						"select 2 as addtype,sum(cashadd),count(outerorderid) as num from addcash where " 
						+ whereCond+" and bitand(addtype, 2) = 2 and thirdpay_channel != '0'";
			} else {
				// Without the flag the raw addtype values are kept, one row per distinct value;
				// count(outerorderid) skips null order ids.
				sql="SELECT addtype,sum(cashadd),count(outerorderid) AS num FROM addcash WHERE " + whereCond + " GROUP BY addtype";
			}
			rs = statement.executeQuery(sql);
		
			psStatement = getMysqlStatement(
					"insert into addcash_balance (day,timezone,serverid,channelid,platformid,addtype,sumcashadd,outerorderidnum) values "
							+ "(?," + tz + ",?,?,?,?,?,?)");
			psStatement.addBatch("delete from addcash_balance where day = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + tz + "");
			Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				psStatement.setTimestamp(1, dayTimestamp);
				psStatement.setString(2, "0");
				psStatement.setString(3, "0");
				psStatement.setString(4, "0");
				psStatement.setInt(5, rs.getInt(1));
				// A null sum from an empty bucket reads as 0 through getLong.
				psStatement.setLong(6, rs.getLong(2));
				psStatement.setInt(7, rs.getInt(3));
				psStatement.addBatch();
			}
			psStatement.executeBatch();
			psStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(psStatement, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		new AddcashBalance().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
