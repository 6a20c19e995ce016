/*
 * Builds, for one day, a running count of distinct paying users per server and tag in 5-minute
 * slots, and writes each slot's cumulative count to realtime_addcash_user_tag. Each user is placed
 * in the slot of their first charge of the day within a server and tag. Summing slot counts up to
 * a given slot therefore counts each user only once. The select, the batched delete and the
 * inserts run in that order, ending with one commit.
 */
package com.fennolor.bi.compute.cover_user_tag.server;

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
 * 独立充值用户-实时
 * 从大数据查询, 插入mysql
 */
public class UserRealTimeAddCashUser extends SQLBase {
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
		// quantum is the 5-minute slot since midnight of mDate. A first charge at 10:07:30 is
		// 36450 seconds in; 36450 / 300 = 121.5, floored to slot 121. The left join keeps users
		// with no tag row, giving them a null tagvalue.
		selectSBD.append(
						"with ta as ")
				.append("(")
				.append("select floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('")
				.append(mDate)
				.append("', 'yyyy-MM-dd'))/300) as quantum,serverid,tagvalue,count(distinct userid) as nums ")
				.append("from (select min(logtime) as logtime, a.serverid, t.tagvalue, a.userid from addcash a left join tag t ")
				.append("on a.userid = t.id where a.dt = '")
				.append(mDate)
				.append("' group by a.serverid, t.tagvalue, a.userid)")
				.append("a group by quantum, serverid, tagvalue")
				.append(") ")
				.append("select a.quantum, a.serverid, a.tagvalue, sum(b.nums) as cum from ta a join ta b ")
				.append("on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.serverid = b.serverid ")
				.append("group by a.quantum, a.serverid, a.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			// The self join sums, for each slot, the counts of every slot at or before it. The <=>
			// operator makes null tags match each other, so untagged users also get a running
			// total. A slot where no user made a first charge produces no row.
			selectRs = selectStmt.executeQuery(selectSBD.toString());
			
			String strSQL = "insert into realtime_addcash_user_tag (day,time,serverid,channelid,platformid" +
					",tagvalue,addcash_user) " +
					"values (?,?,?,'0','0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// The delete sits in the same batch, ahead of every insert, so a rerun for the same
			// day replaces the server rows and the commit applies both together. Rows with
			// serverid '0' are left untouched.
			insertPstm.addBatch("delete from realtime_addcash_user_tag where day = '"
					+ mDate + "' and channelid = '0' and platformid = '0' and serverid != '0' ");
			
			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			while (selectRs.next()) {
				insertPstm.setTimestamp(1, datetime);
				// DateUtil.formatQuantum turns the slot index into the value stored in the time
				// column.
				insertPstm.setString(2, DateUtil.formatQuantum(selectRs.getLong(1)));
				insertPstm.setString(3, selectRs.getString(2));
				// Null tags from the left join are stored as UnknownUser.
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
		// Runs only with exactly two arguments whose first parses as a day; otherwise nothing
		// happens.
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeAddCashUser().selectAndInsertMysql(strings[0], strings[1]);
		}
		
	}
}
