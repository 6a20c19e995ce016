/*
 * Counts, per server, the users who paid on the date two days away from day (platform 0, channel
 * '0', servers other than 0) and how many of them were active on day. Both counts and a ratio are
 * written to firstpay_user_third_left. Two MaxCompute queries produce the payer and retained
 * counts, which ComputeUtil merges, in that order, into one map of UserDayLeftBean. The map is
 * then written to MySQL as a batch of one delete followed by one insert per bean, under a single
 * commit.
 */
package com.fennolor.bi.computev2.offline.server;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstPayUserThirdLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId,
			String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil tu = new TimeUtil();		
		PreparedStatement preStatementMysql = null;
		Statement stmtMaxCompute = null;
		ResultSet rs = null;
		ResultSet authRs = null;
		// 先算出2天前的日期
		String dayAgo = DateUtil.getFewDaysAgoString(day, -2);
		// The offset is -2; if the resulting date is rejected, the method logs and returns without
		// opening any statement, so nothing is cleared.
		if(!DateUtil.isOpenedDate(dayAgo)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {// MAXCOMPUTE
			stmtMaxCompute = getBigDataStatement(statementId);
			// 2天前付费的用户数，按服务器统计，不含0区
			String createSql = "select serverid,count(distinct userid) from payuser where dt= '"+ dayAgo + "' and timezone=" + timezone +
					" and platform = 0 and serverid != 0 and channel = '0' group by serverid order by serverid";
			// Distinct payers per server on dayAgo, which end up as beforenum.
			rs = stmtMaxCompute.executeQuery(createSql);
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(rs, userLeftMap);
			
			
			// 2天前付费的用户中，这一天还活跃的用户数
			String remainSql = "select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from payuser where dt= '"
					+ dayAgo + "' and timezone=" + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a left join "
					+ "(select distinct userid from dayuseractive where dt = '"+day+"' and timezone=" + timezone + " and serverid != 0) b on a.userid = b.userid where b.userid is not null group by a.serverid";
			// Filtering on "b.userid is not null" makes the left join behave as an inner join,
			// counting only payers seen in dayuseractive on day, under the server they paid on.
			authRs = stmtMaxCompute.executeQuery(remainSql);
			// userLeftMap takes the payer counts first and then the active counts; the insert loop
			// reads nothing else.
			ComputeUtil.computeLeftLoginUserNum(authRs, userLeftMap);			
	
			// MYSQL
			String sqlMysql = "insert into firstpay_user_third_left (day,timezone,serverid,beforenum,afternum,firstpay_user_third_left) values (?,"
			        + timezone + ",?,?,?,?)";
			// timezone is inlined, leaving five placeholders: day, serverid, beforenum, afternum
			// and the ratio column.
			preStatementMysql = getMysqlStatement(sqlMysql);
			// 首先清除老的数据
			preStatementMysql.addBatch("delete from firstpay_user_third_left where day = '"+ dayAgo +"' and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "");
			// The day column gets dayAgo, the date the delete matches, so a run for day D replaces
			// the rows for D-2.
			Timestamp dayTs = new Timestamp(DateUtil.getDay(dayAgo).getTime());
			
			for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
				UserDayLeftBean bean = entry.getValue();
				
				preStatementMysql.setTimestamp(1,dayTs);
				preStatementMysql.setString(2, bean.getId());
				preStatementMysql.setInt(3, bean.getUserCreateNum());
				preStatementMysql.setInt(4, bean.getLoginUserNum());
				preStatementMysql.setFloat(5, bean.getDayLeft());
				preStatementMysql.addBatch();
			}

			// executeBatch runs the queued delete before the inserts, and the commit applies them
			// together; if no server had payers, only the delete runs.
			preStatementMysql.executeBatch();
			// 提交
			preStatementMysql.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
			

		} finally {
			// Both statements and both result sets are closed on every path out of the try block.
			closeAllConnection(preStatementMysql, stmtMaxCompute, rs, authRs);
		}

	}

	/**
	 * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first
	 * one.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null ) {
				FirstPayUserThirdLeft firstPayUserThirdLeft = new FirstPayUserThirdLeft();
				firstPayUserThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

	
}
