/*
 * Sums one day's payments from addcash per ad-attributed user cohort. With tracker "true" the
 * totals stay in the big-data store as partition dt of ad_adv_totalpay_tracker. Otherwise they are
 * read back and written to the MySQL table ad_adv_totalpay, replacing that day's rows. Both
 * branches join each paying user to the user tables built by AdvNewUser, so those must hold dt
 * first.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：累计充值
 * 参数：dt,statementId
 */
public class AdvTotalPay extends SQLBase {

	private static final Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt,String statementId)throws Exception {

		logger.info("start, day={}, statementId={}", dt, statementId );

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement   = null;
		ResultSet resultSet2 = null;

		try {
			if(tracker.equals("true")) {
				//ad_adv_totalpay_tracker partition(dt) 为paydate
				//不按直客分，按tracker来
				bigDataStatement = this.getBigDataStatement(statementId);
				// Per user, tp sums cashadd and nums counts distinct logid on dt: payments of 6
				// and 30 under two logids give tp 36 and nums 2. The user's creation partition
				// becomes createdate, so totals are grouped by creation day and attributes, and a
				// null platform becomes ''.
				bigDataStatement.execute("insert overwrite table ad_adv_totalpay_tracker " +
						"partition(dt = '" + dt + "') " +
						"select createdate, " +
						"ifnull(cast(platform as string),'') platform, " +
						"country, " +
						"tracker, " +
						"sum(tp) as tp, " +
						"sum(nums) as nums, " +
						"serverid, " +
						"appid " +
						"from " +
						"(select userid, sum(cashadd) as tp, count(distinct logid) as nums from addcash " +
						"where dt = '" + dt + "' group by userid) a " +
						"inner join " +
						"(select distinct dt as createdate, platform, country, tracker, appid, userid,serverid from ad_adv_totalusercreate " +
						"where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')b on b.userid = a.userid " +
						"group by createdate, platform, country, tracker, appid, serverid");
			} else {
				bigDataStatement = this.getBigDataStatement(statementId);
				// The same per-user sums join partition dt of bi_ad_adv_totalusercreate, which
				// carries all earlier users, and are grouped by createday and campaign fields with
				// dt as paydate.
				resultSet2 = bigDataStatement.executeQuery(
						"select '" + dt + "' as paydate, " +
								"createday, " +
								"ifnull(cast(platform as string),'') platform, " +
								"country, " +
								"networkname, " +
								"campaignname, " +
								"adgroup, " +
								"creativename, " +
								"sum(tp) as tp, " +
								"sum(nums) as nums " +
								"from " +

								"(select userid, sum(cashadd) as tp, count(distinct logid) as nums from addcash " +
								"where dt = '" + dt + "' group by userid) a " +

								"inner join " +

								"(select distinct createday, platform, country, networkname, campaignname, adgroup, creativename, userid from bi_ad_adv_totalusercreate "
								+ "where dt = '" + dt + "')b on b.userid = a.userid " +

								"group by createday, " +
								"platform, " +
								"country," +
								" networkname, " +
								"campaignname, " +
								"adgroup, " +
								"creativename");

				mysqlStatement = this.getMysqlStatement("insert into ad_adv_totalpay values (?,?,?,?,?,?,?,?,?,?)");
				// The delete for logdate dt is queued ahead of the inserts so that rerunning a day
				// replaces its rows; the whole batch is committed together afterwards.
				mysqlStatement.addBatch("delete from ad_adv_totalpay where logdate = '" + dt + "'");
				while (resultSet2.next()) {
					mysqlStatement.setString(1, resultSet2.getString(1));
					mysqlStatement.setString(2, resultSet2.getString(2));
					mysqlStatement.setString(3, resultSet2.getString(3));
					mysqlStatement.setString(4, resultSet2.getString(4));
					// filterEmoji is applied to the networkname, campaignname, adgroup and
					// creativename columns before they reach MySQL.
					mysqlStatement.setString(5, StringUtil.filterEmoji(resultSet2.getString(5), null));
					mysqlStatement.setString(6, StringUtil.filterEmoji(resultSet2.getString(6), null));
					mysqlStatement.setString(7, StringUtil.filterEmoji(resultSet2.getString(7), null));
					mysqlStatement.setString(8, StringUtil.filterEmoji(resultSet2.getString(8), null));
					mysqlStatement.setInt(9, resultSet2.getInt(9));
					mysqlStatement.setInt(10, resultSet2.getInt(10));
					mysqlStatement.addBatch();
				}

				mysqlStatement.executeBatch();
				mysqlStatement.getConnection().commit();
			}

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet2);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 2) return;

		String dt = args[0];

		if( DateUtil.getDay(dt) == null ) return;

		AdvTotalPay advTotalPay = new AdvTotalPay();

		advTotalPay.selectAndInsertMysql(dt, args[1]);
	}

}
