/*
 * Computes, for one day, the running count of users created that day and active that day, per
 * channel and tag value at five-minute slots, and writes it to a MySQL table. selectAndInsertMysql
 * builds one big-data query and streams its rows into a batched parameterized insert. It then
 * commits on that statement's connection. main runs it from the command line with the day and the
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
 * 新增用户-实时
 * 从大数据查询, 插入mysql
 */
public class UserRealTimeNewUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	@Override
	public void selectAndInsertMysql(String mDate, String statementID) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}", mDate, statementID);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPstm = null;
		Statement selectStmt = null;
		ResultSet selectRs = null;

		// select 语句: 当天活跃用户中当天创建的用户, channel 取自 totalusercreate 当天的分渠道行
		StringBuilder selectSBD = new StringBuilder(1024);
		// Activity is reduced to each user's earliest logtime per tag value, without channel. The
		// channel comes from the inner join with that day's creation rows, so a user with several
		// channel rows is counted under each channel. The slot is seconds since midnight divided
		// by 300 and floored; for example, 00:12:00 gives 720/300, so slot 2. The self-join turns
		// per-slot counts into running totals per channel and tag, matching null tags through <=>.
		selectSBD.append(
						"with ta as ")
				.append("(")
				.append("select floor((unix_timestamp(logtime,'yyyy-MM-dd HH:mm:ss')- unix_timestamp('")
				.append(mDate)
				.append("', 'yyyy-MM-dd'))/300) as quantum,b.channel,a.tagvalue,count(distinct a.userid) as nums ")
				.append("from (select min(logtime) logtime, tagvalue, userid from tagdayuseractive where dt = '")
				.append(mDate)
				.append("' group by tagvalue, userid) as a ")
				.append("inner join ")
				.append("(select distinct userid, channel from totalusercreate where dt = '")
				.append(mDate)
				.append("' and platform = 0 and serverid = 0 and channel != '0') as b ")
				.append("on a.userid =b.userid ")
				.append(" group by quantum, b.channel, a.tagvalue")
				.append(") ")
				.append("select a.quantum, a.channel, a.tagvalue, sum(b.nums) as cum from ta a join ta b ")
				.append("on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue and a.channel = b.channel ")
				.append("group by a.quantum, a.channel, a.tagvalue");

		try {
			selectStmt = getBigDataStatement(statementID);
			selectRs = selectStmt.executeQuery(selectSBD.toString());
			
			String strSQL = "insert into realtime_new_user_tag (day,time,serverid,channelid,platformid" +
					",tagvalue,new_user) " +
					"values (?,?,'0',?,'0',?,?)";
			insertPstm = getMysqlStatement(strSQL);
			// The delete is limited to this day's per-channel rows with platform and server '0',
			// which is the same slice the inserts write.
			insertPstm.addBatch("delete from realtime_new_user_tag where day = '"
					+ mDate + "' and channelid != '0' and platformid = '0' and serverid = '0' ");
			
			long daytime = DateUtil.getDay(mDate).getTime();
			Timestamp datetime = new Timestamp(daytime);
			while (selectRs.next()) {
				insertPstm.setTimestamp(1, datetime);
				insertPstm.setString(2, DateUtil.formatQuantum(selectRs.getLong(1)));
				insertPstm.setString(3, selectRs.getString(2));
				// Users whose activity row has no tag value are stored under "UnknownUser".
				insertPstm.setString(4, selectRs.getString(3) == null ? "UnknownUser" : selectRs.getString(3));
				insertPstm.setInt(5, selectRs.getInt(4));
				insertPstm.addBatch();
			}
			
			insertPstm.executeBatch();
			// The batch takes effect through this commit on the insert statement's connection. An
			// exception before it skips the commit.
			insertPstm.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			closeAllConnection(insertPstm, selectStmt, selectRs);
		}
	}
	
	public static void main(String[] strings) throws Exception {
		if (strings.length==2&&DateUtil.getDay(strings[0])!=null) {
			new UserRealTimeNewUser().selectAndInsertMysql(strings[0], strings[1]);
		}
		
	}
}
