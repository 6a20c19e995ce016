/*
 * Counts, per platform, users paying on one day who have no earlier row in payuser since
 * mOpenDate, and rewrites that day's platform rows in realtime_first_pay_user. Depending on
 * is_multi_timezone, the day is selected either by an eventtime window in the given timezone or by
 * logday alone. Each user is attributed to one platform, and each result row becomes one batched
 * insert after a queued delete.
 */
package com.fennolor.bi.compute_timezone.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增付费用户
 */
public class RealTimeFirstPayUser extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_first_pay_user";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement insertStatement = null;
		PreparedStatement readStatement = null;
		ResultSet rs = null;

		try {
			String sqlOrderby;
			String sqlWhere;
			// Only the literal string "true" selects the timezone window. Any other value filters
			// on logday alone and orders platforms by logtime instead of eventtime.
			if(is_multi_timezone.equals("true")){
				String prevDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long startTime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				sqlOrderby = " eventtime ";
				sqlWhere = " logday >="+prevDay+" and logday <="+nextDay+" and eventtime >="+startTime+" and eventtime <="+endTime+" ";
			}else{
				sqlOrderby = " logtime ";
				sqlWhere = " logday = " + day.replaceAll("-", "") + " ";
			}
			// Normalised after both branches, so the timezone must parse as a number even when the
			// logday branch does not use it for the window.
			timezone = new BigDecimal(timezone).toPlainString();

			//执行查询操作
			readStatement =  getMysqlReadStatement("select a.platform, count(distinct a.userid) from " +
													" (select substring_index(group_concat(distinct platform order by "+sqlOrderby+"),',',1) as platform, userid " +
											 			"from realtime_addcash where "+sqlWhere+" group by userid) a " +
													"left join payuser b on a.userid = b.userid and b.createday >='"+mOpenDate+"' and b.createday < '"+day+"' and b.timezone = "+timezone+" " +
													"where b.userid is null group by a.platform");
			// The query takes each user's first platform of the day as the first element of
			// group_concat ordered by time. It keeps only users with no payuser row created
			// between mOpenDate and the day before, in this timezone.
			rs = readStatement.executeQuery();
			// 开始写数据
			insertStatement = getMysqlStatement("insert into "+TABLE+" (day, timezone ,serverid, channelid, platformid, first_pay_user) values (?,"+timezone+",'0','0',?,?)");
			insertStatement.addBatch("delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid != '0'");
			// 设置时间
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next()){
				insertStatement.setTimestamp(1, ts);
				insertStatement.setString(2, rs.getString(1));
				insertStatement.setInt(3, rs.getInt(2));
				insertStatement.addBatch();
			}
			
			insertStatement.executeBatch();
			insertStatement.getConnection().commit();
			
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(readStatement, insertStatement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length == 3
				&& DateUtil.getDay(args[0]) != null)
		new RealTimeFirstPayUser().selectAndInsertMysql(args[0], args[1], args[2]);

	}

}
