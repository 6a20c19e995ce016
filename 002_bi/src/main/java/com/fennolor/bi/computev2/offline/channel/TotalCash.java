/*
 * Counts payments and sums cash per tag value, channel, add type and payment amount for one day,
 * writing the result into total_cash. selectAndInsertMysql builds the day filter and, when country
 * tagging is on, a join that labels each payer by user id. One grouped query then feeds an insert
 * batch that begins with a delete of that day's channel rows. main runs it from three arguments.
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

public class TotalCash extends SQLBase {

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
			// In multi-timezone mode, dt spans the day before through the day after, and eventtime
			// bounds, converted with timezone, cut the rows to exactly the local day.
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
			String countrySql = "";
			String tableSql = "";
			// With tagging on, each user gets max(tagvalue) over tag rows from the open date
			// through calDay, so a user with several tags ends up with one. A payer with no tag
			// gets the fixed fallback literal. With tagging off, every row gets 'nation'.
			if(ifornot_country.equals("true"))
			{
				countrySql = " ifnull(b.tagvalue, '未知') as tagvalue ";
				tableSql = " left join (select id,max(tagvalue) as tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + calDay + "' group by id) as b on a.userid = b.id ";
			}
			else
				countrySql = " 'nation' as tagvalue ";
			
			statement = getBigDataStatement(bigDataConnectName);
			// The amount itself is part of the grouping, so each row is one price point. For
			// example, three payments of 6 in one channel and add type yield cash 6, cashcount 3
			// and total_cash 18.
			rs = statement.executeQuery("select " + countrySql + ", channel,addtype,cashadd,count(1),sum(cashadd) from addcash a" + tableSql + " where " + where + " group by tagvalue,channel,addtype,cashadd");

			// timezone, serverid and platformid are fixed in the SQL text. The seven placeholders
			// follow the column order of the select.
			pstInsert = getMysqlStatement("insert into total_cash (day,timezone,tagvalue,serverid,channelid,platformid,addtype,cash,cashcount,total_cash) values (?,"+timezone+",?,'0',?,'0',?,?,?,?)");
			// 清除当天的数据
			pstInsert.addBatch("delete from total_cash where day = '" + calDay + "' and timezone = " + timezone + " and platformid = '0' and serverid = '0' and channelid != '0' ");
			Timestamp time = new Timestamp(DateUtil.getDay(calDay).getTime());
						
			while (rs.next()) {
				pstInsert.setTimestamp(1, time);
				pstInsert.setString(2, rs.getString(1));
				pstInsert.setString(3, rs.getString(2));
				pstInsert.setString(4, rs.getString(3));
				// The amount is read as int, while the sum is read as long.
				pstInsert.setInt(5, rs.getInt(4));
				pstInsert.setInt(6, rs.getInt(5));
				pstInsert.setLong(7, rs.getLong(6));

				pstInsert.addBatch();
			}

			// The delete was added first, so it runs before the inserts and a rerun replaces the
			// day's channel rows.
			pstInsert.executeBatch();
			pstInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(pstInsert, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			TotalCash totalCash = new TotalCash();
			totalCash.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
