/*
 * Counts, per server, the users who paid on the date one day away from day (platform 0, channel
 * '0', servers other than 0) and how many of them were active on day. It writes both counts and a
 * ratio to firstpay_user_second_left. selectAndInsertMysql runs a payer query and a retained-user
 * query on MaxCompute and feeds both result sets, in that order, to ComputeUtil to fill one map of
 * UserDayLeftBean. It then batches a delete and one insert per bean into MySQL under a single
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

public class FirstPayUserSecondLeft extends SQLBase {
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
		// 先算出1天前的日期
		String dayAgo = DateUtil.getFewDaysAgoString(day, -1);
		// The offset is -1; if DateUtil.isOpenedDate rejects the result, the method logs and
		// returns before any statement is opened, so existing rows stay.
		if(!DateUtil.isOpenedDate(dayAgo)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			// MAXCOMPUTE
			stmtMaxCompute = getBigDataStatement(statementId);
			// 1天前付费的用户数，按服务器统计，不含0区
			String createSql = "select serverid,count(distinct userid) from payuser where dt= '"+ dayAgo + "' and timezone=" + timezone + 
					" and platform = 0 and serverid != 0 and channel = '0' group by serverid order by serverid";
			// Distinct payers per server on dayAgo; these become beforenum.
			rs = stmtMaxCompute.executeQuery(createSql);
			Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(rs, userLeftMap);
			
			
			// 1天前付费的用户中，这一天还活跃的用户数
			String remainSql = "select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from payuser where dt= '"
					+ dayAgo + "' and timezone=" + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a left join "
					+ "(select distinct userid from dayuseractive where dt = '"+day+"' and timezone=" + timezone + " and serverid != 0) b on a.userid = b.userid where b.userid is not null group by a.serverid";
			// The is-not-null filter turns the left join into an inner join: only payers whose
			// userid is in dayuseractive on day under a nonzero server are counted, grouped by the
			// server they paid on.
			authRs = stmtMaxCompute.executeQuery(remainSql);
			// The same userLeftMap receives the payer counts first and then the active counts; the
			// insert loop reads only this map.
			ComputeUtil.computeLeftLoginUserNum(authRs, userLeftMap);			
	
			// MYSQL
			String sqlMysql = "insert into firstpay_user_second_left (day,timezone,serverid,beforenum,afternum,firstpay_user_second_left) values (?,"
			        + timezone + ",?,?,?,?)";
			// timezone is part of the SQL text, so parameter 1 is the day, 2 serverid, 3
			// beforenum, 4 afternum and 5 the ratio.
			preStatementMysql = getMysqlStatement(sqlMysql);
			// 首先清除老的数据
			preStatementMysql.addBatch("delete from firstpay_user_second_left where day = '"+ dayAgo +"' and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "");
			// Rows carry dayAgo, not day, matching the delete; a run for day D rewrites the rows
			// for D-1.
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

			// executeBatch runs the delete queued through addBatch(String) before the inserts; the
			// one commit covers both, and with no payers only the delete runs.
			preStatementMysql.executeBatch();
			// 提交
			preStatementMysql.getConnection().commit();
			
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
			

		} finally {
			// The four resources are closed here on success and on failure alike.
			closeAllConnection(preStatementMysql, stmtMaxCompute, rs, authRs);
		}

	}

	/**
	 * Needs exactly three arguments, with a first argument that DateUtil.getDay parses to
	 * non-null; otherwise it exits silently.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			if (DateUtil.getDay(args[0]) != null ) {
				FirstPayUserSecondLeft firstPayUserSecondLeft = new FirstPayUserSecondLeft();
				firstPayUserSecondLeft.selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

	
}
