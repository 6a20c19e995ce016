/*
 * Computes a running count of distinct active users per channel and tag for one day, in
 * five-minute steps, and rewrites that day's channel rows in MySQL. The data comes from
 * tagdayuseractive, which already carries the tag value, so there is no join to a tag table. A
 * delete and one insert per result row are batched, executed and committed, with serverid and
 * platformid written as '0'.
 */
package com.fennolor.bi.compute.cover_user_tag.platform;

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
 * 独立活跃用户-实时
 * 从大数据查询, 插入mysql
 */
public class UserRealTimeDau extends SQLBase {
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
		// Each user's first logtime per channel and tag places them in one five-minute bucket
		// (seconds since midnight divided by 300, floored). The self-join then sums all buckets up
		// to each one. For example, 3 users first seen in bucket 0 and 2 in bucket 2 give 3 at
		// bucket 0 and 5 at bucket 2.
		selectSBD.append(
						"with ta as ")
				.append("(")
				.append("select floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('")
				.append(mDate)
				.append("', 'yyyy-MM-dd'))/300) as quantum,channel,tagvalue,count(distinct userid) as nums ")
				.append("from  (select min(logtime) as logtime, channel, tagvalue, userid from tagdayuseractive where dt = '")
				.append(mDate)
				.append("' group by channel, tagvalue, userid) a ")
				.append("group by quantum, channel, tagvalue")
				.append(") ")
				.append("select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b ")
				.append("on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel ")
				.append("group by a.quantum, a.channel, a.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());
			
			String strSQL = "insert into realtime_dau_tag (day,time,serverid,channelid,platformid" +
					",tagvalue,dau) " +
					"values (?,?,'0',?,'0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// This runs ahead of the inserts in the batch, so the day's channel rows are replaced.
			insertPstm.addBatch("delete from realtime_dau_tag where day = '"
					+ mDate + "' and channelid != '0' and platformid = '0' and serverid = '0' ");
			
			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			while (selectRs.next()) {
				insertPstm.setTimestamp(1, datetime);
				insertPstm.setString(2, DateUtil.formatQuantum(selectRs.getLong(1)));
				insertPstm.setString(3, selectRs.getString(2));
				// Rows with a null tag value are stored as UnknownUser.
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
			new UserRealTimeDau().selectAndInsertMysql(strings[0], strings[1]);
		}
		
	}
}
