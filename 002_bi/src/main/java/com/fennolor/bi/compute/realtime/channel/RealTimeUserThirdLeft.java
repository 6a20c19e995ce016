/*
 * Computes third-day retention per channel for the users created on twoDayAgo, the run date offset
 * by -2. It counts those users per channel, then counts how many of them are active in
 * realtime_activeuser on the run date's logday. ComputeUtil merges both counts into one map of
 * UserDayLeftBean. The cohort day's channel rows in realtime_user_third_left are deleted and
 * rewritten in one batch, then committed.
 */
package com.fennolor.bi.compute.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 第三日留存
 */
public class RealTimeUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private final static String TABLE = "realtime_user_third_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readStatement = null;
		PreparedStatement readStatement2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		//减去两天
		String twoDayAgo = DateUtil.getFewDaysAgoString(day, -2);
		// logday is stored as yyyyMMdd, so the dashes are stripped.
		String logday = day.replaceAll("-", "");

		try {
			//执行查询操作
			String activeSql="select t.channel,count(distinct t.userid) from totalusercreate t left join " +
					"totalusercreate b on t.userid = b.userid  and b.createDay < ? where " +
					"t.createDay = ?  and b.userid is null group by t.channel";

			// New users of the cohort day: created two days ago with no earlier create row, so
			// re-created accounts are not counted twice.
			readStatement = getMysqlReadStatement(activeSql);
			// Both parameters take twoDayAgo: the first is the exclusion bound for earlier
			// creation rows, the second is the cohort day.
			readStatement.setString(1, twoDayAgo);
			readStatement.setString(2, twoDayAgo);
			rs = readStatement.executeQuery();
			//原数据
			Map<String, UserDayLeftBean> map = new HashMap<>();
			//计算两天前的新增
			ComputeUtil.computeLeftUserCreateNum(rs, map);

			StringBuilder sql2 = new StringBuilder("select b.channel,count(distinct a.userid) from realtime_activeuser a ");

			// b.userid is not null turns this left join into a match on users created on
			// twoDayAgo, and c.userid is null drops those created earlier, so the login counts
			// cover the same cohort as the first query.
			sql2.append("left join totalusercreate b on a.userid = b.userid and b.createDay = ? ");
			sql2.append("left join totalusercreate c on c.userid = b.userid and c.createDay < ? ");

			// logday limits the scan to the target day's partition.
			sql2.append("where a.logday = ? ");
			sql2.append("and b.userid is not null and c.userid is null group by b.channel");

			readStatement2 = getMysqlReadStatement(sql2.toString());
			readStatement2.setString(1, twoDayAgo);
			readStatement2.setString(2, twoDayAgo);
			readStatement2.setString(3, logday);
			rs2 = readStatement2.executeQuery();
			// This adds login counts into the map already filled with creation counts, so it must
			// run after computeLeftUserCreateNum.
			ComputeUtil.computeLeftLoginUserNum(rs2, map);
			// 获取数据，写入结果

			insertStatement = getMysqlStatement("insert into "+TABLE+" (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,'0',?,'0',?,?,?)");
			// The delete is keyed on twoDayAgo because the stored day is the cohort day; it
			// removes only rows with channelid other than '0' and is queued before the insert
			// rows.
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + twoDayAgo + "'"
					+" and serverid = '0' and platformid = '0' and channelid != '0' ");

			// 设置时间
			Timestamp ts = new Timestamp(DateUtil.getDay(twoDayAgo).getTime());
			UserDayLeftBean dayLeftBean;
			// Rows are written only for channels in the map; user_third_left comes from the bean's
			// getDayLeft.
			for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				dayLeftBean = entry.getValue();
				insertStatement.setTimestamp(1, ts);
				insertStatement.setString(2, dayLeftBean.getId());
				insertStatement.setInt(3, dayLeftBean.getUserCreateNum());
				insertStatement.setInt(4, dayLeftBean.getLoginUserNum());
				insertStatement.setFloat(5, dayLeftBean.getDayLeft());
				insertStatement.addBatch();
			}

			insertStatement.executeBatch();
			// The commit is reached only after the whole batch has run; if executeBatch fails, the
			// finally block still closes all statements and result sets.
			insertStatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(insertStatement, readStatement,readStatement2, rs,rs2);
		}
	}

	/**
	 * Expects day (yyyy-MM-dd) and statementId; any other argument count, or a
	 * date that does not parse, does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 2
				&& DateUtil.getDay(args[0]) != null)
			new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1]);

	}

}
