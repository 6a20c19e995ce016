/*
 * Computes, for one day, the running total of payment amount per channel and tag value at each
 * five-minute slot, and writes it to a MySQL table. selectAndInsertMysql builds one big-data query
 * and streams its rows straight into a batched insert, with no intermediate list. It then commits
 * on the insert statement's connection. main runs it from the command line with the day and the
 * statement ID.
 */
package com.fennolor.bi.compute.cover_user_tag.channel;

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
 *
 * 实时充值金额
 * 从大数据查询, 插入mysql
 */
public class UserRealTimeCashAdd extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String mDate, String statementID) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}", mDate, statementID);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPstm = null;
		Statement selectStmt = null;
		ResultSet selectRs = null;
		
		// select 语句
		StringBuilder selectSBD = new StringBuilder(1024);
		// The CTE puts each payment in a slot: seconds since the day's midnight, divided by 300
		// and floored. For example, 01:07:30 is 4050 s, and 4050/300 = 13.5, so slot 13. The
		// self-join then sums, for each slot, every slot at or before it with the same channel and
		// tag; <=> lets null tags match each other. Slots 0, 1 and 3 with nums 2, 5 and 4 give
		// totals 2, 7 and 11. Slots with no payments produce no row.
		selectSBD.append(
						"with ta as ")
				.append("(")
				.append("select floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('")
				.append(mDate)
				.append("', 'yyyy-MM-dd'))/300) as quantum, a.channel, t.tagvalue, sum(a.cashadd) as nums ")
				.append("from addcash a left join tag t on a.userid = t.id ")
				.append("where a.dt = '")
				.append(mDate)
				.append("' group by quantum, a.channel, t.tagvalue")
				.append(") ")
				.append("select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b ")
				.append("on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel ")
				.append("group by a.quantum, a.channel, a.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());
			
			String strSQL = "insert into realtime_cashadd_tag (day,time,serverid,channelid,platformid" +
					",tagvalue,cashadd) " +
					"values (?,?,'0',?,'0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// The filter covers the same slice the inserts write: the given day, channel not '0',
			// and platform and server '0'.
			insertPstm.addBatch("delete from realtime_cashadd_tag where day = '"
					+ mDate + "' and channelid != '0' and platformid = '0' and serverid = '0' ");
			
			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			while (selectRs.next()) {
				insertPstm.setTimestamp(1, datetime);
				// Column 1 is the slot number computed in the query. DateUtil.formatQuantum turns
				// it into the value stored in the time column.
				insertPstm.setString(2, DateUtil.formatQuantum(selectRs.getLong(1)));
				insertPstm.setString(3, selectRs.getString(2));
				// A null tag value comes from a payer with no row in tag through the left join.
				// Such rows are stored under "UnknownUser".
				insertPstm.setString(4, selectRs.getString(3) == null ? "UnknownUser" : selectRs.getString(3));
				insertPstm.setInt(5, selectRs.getInt(4));
				insertPstm.addBatch();
			}
			
			insertPstm.executeBatch();
			insertPstm.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(insertPstm, selectStmt, selectRs);
		}
	}
	
	public static void main(String[] strings) throws Exception {
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeCashAdd().selectAndInsertMysql(strings[0], strings[1]);
		}
		
	}
}
