/*
 * Totals, per channel and third-party payment channel, the cash added on one day and the number of
 * payment rows, and stores them in thirdpay_total_cash. selectAndInsertMysql builds the day filter
 * and runs one grouped query on the big-data connection. It then streams each result row into an
 * insert batch that begins with a delete of that day's channel rows. main runs it from three
 * arguments.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPayTotalCash extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String calDay, String bigDataConnectName, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", calDay, bigDataConnectName, timezone);
		TimeUtil util = new TimeUtil();
		PreparedStatement pstInsert = null;
		Statement statement = null;
		ResultSet rs = null;
		try {
			String where = " ";
			// In multi-timezone mode, dt covers the neighbouring days and eventtime narrows the
			// rows to the local day in timezone. Otherwise a single dt partition is the day.
			if (is_multi_timezone.equals("true"))
			{
				String lastDay = DateUtil.getFewDaysAgoString(calDay, -1);
				String nextDay = DateUtil.getFewDaysAgoString(calDay, 1);
				long begTime = TimeUtil.strToTimestamp(calDay + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(calDay + " 23:59:59", timezone);
				where = " dt >= '" + lastDay + "' and dt <= '" + nextDay + "' and eventtime >= " + begTime + " and eventtime <= " + endTime + " ";
			}
			else
				where = " dt = '" + calDay + "' ";
			statement = getBigDataStatement(bigDataConnectName);
			// Rows whose thirdpay_channel is empty, '0' or null are excluded, so payments without
			// a third-party channel are not counted here.
			rs = statement.executeQuery("select channel,thirdpay_channel,sum(cashadd),count(1) from addcash where " + where + " and thirdpay_channel !='' and thirdpay_channel !='0' and thirdpay_channel is not null group by channel,thirdpay_channel");

			// serverid and platformid are fixed to '0', and timezone is written into the SQL text.
			// The placeholders take day, channel, third-party channel, cash sum and row count.
			pstInsert = getMysqlStatement("insert into thirdpay_total_cash (day,timezone,serverid,channelid,platformid,thirdpayid,total_cash,cash_count) values (?,"+timezone+",'0',?,'0',?,?,?)");
			// 清除当天的数据
			pstInsert.addBatch("delete from thirdpay_total_cash where day = '" + calDay + "' and timezone = " + timezone + " and platformid = '0' and serverid = '0' and channelid != '0' ");
			Timestamp time = new Timestamp(DateUtil.getDay(calDay).getTime());
						
			while (rs.next()) {
				pstInsert.setTimestamp(1, time);
				pstInsert.setString(2, rs.getString(1));
				pstInsert.setString(3, rs.getString(2));
				// Under JDBC, getLong returns 0 for a NULL sum.
				pstInsert.setLong(4, rs.getLong(3));
				pstInsert.setLong(5, rs.getLong(4));

				pstInsert.addBatch();
			}

			// The leading delete runs before the inserts, so rerunning a day replaces its channel
			// rows. If the query returned nothing, that day's rows are only deleted.
			pstInsert.executeBatch();
			pstInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(pstInsert, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			ThirdPayTotalCash totalCash = new ThirdPayTotalCash();
			totalCash.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
