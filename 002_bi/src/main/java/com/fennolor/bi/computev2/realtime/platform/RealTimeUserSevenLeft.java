/*
 * Computes, per platform, how many users first created on a cohort day are active again on the
 * given day, and stores the create count, active count and ratio for that cohort day. Two queries
 * fill one shared UserDayLeftBean map through ComputeUtil: first the cohort sizes, then the
 * returning users. The insert loop reads that map back. Old rows are deleted before the batch, so
 * a rerun replaces rather than adds.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 7逝存率（7日逝存率） =当日新增滚服用户（X）在未来第7天又有游戏行为的用户数（Y）/ 当日新账号总数（X）
 * Y/X
 *
 */
public class RealTimeUserSevenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	private static final String TABLE = "realtime_user_seven_left";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Throws NumberFormatException for a non-numeric timezone before any SQL is built, because
		// timezone is concatenated into every statement below; a decimal value such as 5.5 still
		// passes.
		requireNumericTimezone(timezone);
		
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertPreparedStatement = null;
		PreparedStatement selectPreparedStatement = null;
		PreparedStatement selectPreparedStatement2 = null;
		ResultSet resultSet1 = null;
		ResultSet resultSet2 = null;
		// Cohort creation day, offset -6 from day. It has the same sign as the -1 used for the
		// earlier logday bound, so the two days are seven days apart counting both ends.
		String otherDay = DateUtil.getFewDaysAgoString(day, -6);
		
		try {
			String logday = "";
			// A local day in timezone can spill into the neighbouring logday partitions, so the
			// day before through the day after are scanned and the eventtime bounds keep only
			// local 00:00:00 to 23:59:59. The clause is prefixed with a, so any query embedding it
			// must alias realtime_activeuser as a.
			if (is_multi_timezone.equals("true")) {
				String startLogday = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String endLogday = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long eventTime1 = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long eventTime2 = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				logday = " a.logday >=" + startLogday +" and a.logday <="+ endLogday + " and a.eventtime >="+eventTime1+" and a.eventtime <="+eventTime2+" ";
			} else {
				String logday1 = day.replaceAll("-", "");
				logday = " a.logday = "+ logday1 +" ";
			}
			
			
			
			ComputeUtil computeUtil = new ComputeUtil();
			String sql1;
			
			// The tag-table branch counts only rows with platform != 0 at serverid 0 and channel
			// '0'. The other branch is an anti-join that keeps users with no creation row in this
			// timezone before otherDay.
			if (computeUtil.country30Left()) {
				sql1 = "select platform, count(distinct userid) from tagtotalusercreate where createDay = ? and timezone = "+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform";
						
				selectPreparedStatement = getMysqlReadStatement(sql1);
				selectPreparedStatement.setString(1, otherDay);
			} else {
				sql1 = "select a.platform,count(distinct a.userid) from totalusercreate a left join totalusercreate b on a.userid = b.userid and b.timezone = "+timezone+" and b.createDay < ? "
						+ "where a.createDay = ?  and a.timezone = "+timezone+" and b.userid is null group by a.platform";
				selectPreparedStatement = getMysqlReadStatement(sql1);
				selectPreparedStatement.setString(1, otherDay);
				selectPreparedStatement.setString(2, otherDay);
			}
			
			resultSet1 = selectPreparedStatement.executeQuery();
			
			Map<String, UserDayLeftBean> userDayLeftMap = new HashMap<String, UserDayLeftBean>();
			// The login counts read below are added to this same map, keyed per platform.
			ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeftMap);
			
			String sql2;
			// Counts cohort users per platform who also appear in realtime_activeuser on day. The
			// second branch starts from activity rows and keeps those created on otherDay (b) with
			// no earlier creation (c), repeating the first query's anti-join.
			if (computeUtil.country30Left()) {
				sql2 = "select a.platform, count(distinct a.userid) from (select distinct platform, userid from tagtotalusercreate where createDay = ? and timezone = "+timezone+" "
					+ "and platform != 0 and serverid = 0 and channel = '0')a inner join (select distinct userid from realtime_activeuser a where " + logday + ")b on a.userid = b.userid group by a.platform";
				selectPreparedStatement2 = getMysqlReadStatement(sql2);
				selectPreparedStatement2.setString(1, otherDay);
			} else {
				sql2 = "select b.platform,count(distinct a.userid) from realtime_activeuser a "
						+ "left join totalusercreate b on a.userid = b.userid and b.timezone = "+timezone+" and b.createDay = ? left join totalusercreate c on c.userid = b.userid and c.timezone = "+timezone+" and c.createDay < ? "
						+ "where "+logday+" and b.userid is not null and c.userid is null group by b.platform";
				selectPreparedStatement2 = getMysqlReadStatement(sql2);
				selectPreparedStatement2.setString(1, otherDay);
				selectPreparedStatement2.setString(2, otherDay);
			}
			
			
			resultSet2 = selectPreparedStatement2.executeQuery();
			
			ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeftMap);

			String insertSql = "insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_seven_left) values (?,"+timezone+",'0','0',?,?,?,?)";
			insertPreparedStatement = getMysqlStatement(insertSql);
			
			// Removes earlier platform rows (platformid != '0') for the cohort day and timezone
			// before the batch, so reruns do not duplicate them.
			String deleteSql = "delete from " + TABLE + " where day = '" + otherDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'";
			insertPreparedStatement.execute(deleteSql);

			// Rows are dated by the cohort day otherDay, not by the activity day passed in.
			Timestamp timeStamp = new Timestamp(DateUtil.getDay(otherDay).getTime());

			Set<Entry<String, UserDayLeftBean>> entrySet = userDayLeftMap.entrySet();
			Iterator<Entry<String, UserDayLeftBean>> iterator = entrySet.iterator();
			while (iterator.hasNext()) {
				Entry<String, UserDayLeftBean> next = iterator.next();
				UserDayLeftBean userDayLeftBean = next.getValue();

				insertPreparedStatement.setTimestamp(1, timeStamp);
				insertPreparedStatement.setString(2, userDayLeftBean.getId());
				insertPreparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
				insertPreparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
				insertPreparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
				insertPreparedStatement.addBatch();
			}

			insertPreparedStatement.executeBatch();
			insertPreparedStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		} finally {
			// Runs on success and failure alike; any statement or result set not yet created is
			// passed as null.
			closeAllConnection(insertPreparedStatement, selectPreparedStatement, selectPreparedStatement2, resultSet1,
					resultSet2);
		}
		

	}
	
	private static void requireNumericTimezone(String timezone) {
		new BigDecimal(timezone);
	}
	
	public static void main(String[] args) throws Exception {
		// Arguments are day, statementId and timezone; with any other count, or a day getDay
		// cannot parse, nothing runs.
		if (args.length == 3) {
			if (DateUtil.getDay((args[0])) != null) {
				RealTimeUserSevenLeft realTimeUserSevenLeft = new RealTimeUserSevenLeft();
				realTimeUserSevenLeft.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
