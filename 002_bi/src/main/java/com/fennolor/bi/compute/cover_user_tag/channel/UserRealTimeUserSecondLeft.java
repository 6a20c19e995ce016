/*
 * Computes second-day retention per channel and tag value: of the users created on prevDay, how
 * many were active on the given day. Two big-data queries fill one map of UserDayLeftBean through
 * ComputeUtil, the first with creation counts and the second with login counts. Each map entry is
 * then written to MySQL under prevDay's date, together with the bean's rate, and the batch is
 * committed. main runs it from the command line with the day and the statement ID.
 */
package com.fennolor.bi.compute.cover_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 所有渠道玩家次留率
 */
public class UserRealTimeUserSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");


	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pstmtYZ = null;
		Statement stmtLG = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String prevDay = DateUtil.getFewDaysAgoString(day,-1);//获取1日前

		try {
			stmtLG = getBigDataStatement(statementId);
			//用户创建
			rs = stmtLG.executeQuery("select channel, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '" + prevDay + "' and platform = 0 " +
					"and serverid = 0 and channel != '0' " +
					"group by channel,tagvalue");
			Map<String, UserDayLeftBean> result = new HashMap<>();
			// rs must be consumed here, before the next executeQuery on the same statement,
			// because JDBC closes a statement's open ResultSet when that statement runs another
			// query.
			ComputeUtil.computeLeftUserCreateNumById(rs, result);
			//渠道次留玩家
			rs2 = stmtLG.executeQuery("select a.channel, b.tagvalue, count(distinct a.userid) from (select distinct channel, userid from totalusercreate " +
					"where dt = '" + prevDay + "' and platform = 0 and serverid = 0 and channel != '0') as a inner join (select distinct userid, tagvalue from " +
					"tagdayuseractive where dt = '"+day+"') as b on a.userid = b.userid group by a.channel ,b.tagvalue");
			ComputeUtil.computeLeftLoginUserNumById(rs2, result);
			//插入数据
			pstmtYZ = getMysqlStatement(
					"insert into realtime_user_second_left_tag (day,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate" +
							") values (?,'0',?,'0',?,?,?,?)");
			// Rows are deleted and written under prevDay, not day, so each retention figure is
			// filed under the creation date. The filter matches the non-'0' channels with platform
			// and server '0' that the loop inserts.
			pstmtYZ.addBatch("delete from realtime_user_second_left_tag where day = '" + prevDay + "' and platformid = '0' and channelid != '0' and serverid = '0'");
			Timestamp dayTimeStamp = new Timestamp(DateUtil.getDay(prevDay).getTime());
			Set<Map.Entry<String, UserDayLeftBean>> entries = result.entrySet();
			for (Map.Entry<String, UserDayLeftBean> entry : entries) {
				UserDayLeftBean bean = entry.getValue();
				String id = bean.getId();
				// The id is split at its first "_" only, as channel then tag value, so a tag value
				// containing "_" stays whole.
				String channelId = id.split("_", 2)[0];
				String tagvalue = id.split("_", 2)[1];
				pstmtYZ.setTimestamp(1, dayTimeStamp);
				pstmtYZ.setString(2, channelId);
				pstmtYZ.setString(3, tagvalue);
				pstmtYZ.setInt(4, bean.getUserCreateNum());
				pstmtYZ.setInt(5, bean.getLoginUserNum());
				// The rate stored is whatever the bean returns from the creation and login counts
				// that the two ComputeUtil calls filled in.
				pstmtYZ.setFloat(6, bean.getDayLeft());
				pstmtYZ.addBatch();
			}
			pstmtYZ.executeBatch();
			pstmtYZ.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Both result sets are passed, so the second one is released even when the first has
			// already been closed by the second query.
			closeAllConnection(pstmtYZ,stmtLG, rs,rs2);
		}
	}


	public static void main(String[] args) throws Exception {
		// With a wrong argument count or an unparsable day, main returns without running anything.
		if(args.length == 2 && DateUtil.getDay(args[0]) != null) {
			UserRealTimeUserSecondLeft realTimeUserSecondLeft = new UserRealTimeUserSecondLeft();
			realTimeUserSecondLeft.selectAndInsertMysql(args[0], args[1]);
		}
	}
}
