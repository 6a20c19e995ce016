/*
 * Estimates daily spend for CPA channels and upserts it into the MySQL table adv_common_insights.
 * getCpaPrice first loads the project's CPA prices from project_channel into a map keyed by
 * channel id plus channel name. The main query then counts distinct users for the day and time
 * zone in ad_adv_totalmaccreate_view, per network, country, channel field and platform. Each group
 * with a price in the map becomes one row whose spend is users times price divided by 100. Groups
 * without a price are skipped. main runs one day from arguments.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算adv_common_insights表
 */
public class AdvCommonInsights extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement pstatement = null;
		PreparedStatement mysqlStatement = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet mysqlRs = null;

		try {

			// 查询cpa价格
			Map<String, Long> cpaPriceMap = getCpaPrice(mysqlRs, mysqlStatement, projectId);
			statement = getBigDataStatement(statementId);

			// 查询CPA渠道的去重用户数
			StringBuilder clickSql = new StringBuilder();
			clickSql.append("select networkname, country, ");
			// For platform 2 the channel field is the second ':'-separated part of trackername;
			// other platforms use channel. This field feeds the lookup key and all six campaign,
			// adgroup and ad columns.
			clickSql.append("case when platform = 2 then split_part(trackername, ':', 2) else channel end as fieldName, ");
			clickSql.append("platform, count(distinct userid) from ad_adv_totalmaccreate_view where ");
			clickSql.append("dt = '" + dt + "' and timezone = " + timeZone + " ");
			// Rows with an empty userid are excluded, so they do not count as one extra distinct
			// user.
			clickSql.append("and mediacategory = 'CPA' and userid != '' ");
			clickSql.append("group by networkname, country, fieldName, platform");

			rs = statement.executeQuery(clickSql.toString());

			StringBuilder column = new StringBuilder();
			column.append("insert into adv_common_insights (day, media, account_id, platform, campaign_name, campaign_id,");
			column.append(" adgroup_name, adgroup_id, ad_name, ad_id, country, spend, currency, impressions,");
			// The day is spliced in, while media, platform, the six campaign and ad columns,
			// country and spend are bound. The remaining columns are fixed empty or zero. On a
			// duplicate key only spend is replaced, so a rerun updates the day's rows instead of
			// adding new ones.
			column.append("clicks, agent_name) values ('" + dt + "', ?, '', ?, ?, ?, ?, ?, ?, ?, ?, ?, '', 0, 0, '') ");
			column.append("on duplicate key update spend=values(spend)");

			pstatement = getMysqlStatement(column.toString());

			// 计算结果
			while (rs.next()) {

				String platform = rs.getString(4);
				// The key must match getCpaPrice's id-then-name concatenation. Platform 2 rows use
				// the id '202' followed by the network name: for example, '202' + 'netA' gives
				// '202netA', which matches a project_channel row with bi_channel_id 202 and
				// cpa_ios_channel_name netA. Other rows use the channel field followed by the
				// network name.
				String key = "2".equals(platform) ? "202" : rs.getString(3);
				key += rs.getString(1);
				Long cpa = cpaPriceMap.get(key);

				if (cpa == null) {
					continue;
				}

				pstatement.setString(1, rs.getString(1));
				pstatement.setString(2, rs.getString(4));
				pstatement.setString(3, rs.getString(3));
				pstatement.setString(4, rs.getString(3));
				pstatement.setString(5, rs.getString(3));
				pstatement.setString(6, rs.getString(3));
				pstatement.setString(7, rs.getString(3));
				pstatement.setString(8, rs.getString(3));
				pstatement.setString(9, rs.getString(2));
				// int times Long is computed as long before scaling. For example, 30 users at
				// price 250 give 7500 / 100 = 75.0, which is then kept to two decimal places by
				// NumberUtil.doubleKeepTwoNumber.
				pstatement.setDouble(10, NumberUtil.doubleKeepTwoNumber(rs.getInt(5) * cpa * 1.0 / 100));

				pstatement.addBatch();

			}

			pstatement.executeBatch();
			pstatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			
			closeAllConnection(pstatement, statement, rs);
			closeAllConnection(mysqlStatement, statement, mysqlRs);
			
		}

	}
	
	/**
	 * 查询渠道对应的cpa价格
	 */
	public Map<String, Long> getCpaPrice(ResultSet mysqlRs, PreparedStatement mysqlStatement, Integer projectId) throws Exception {
		
		// 查询cpa价格
		String sql = "select bi_channel_id, case when bi_channel_id = '202' then cpa_ios_channel_name else bi_channel_name end as bi_channel_name,"
				+ " cpa_price from project_channel where pid = " + projectId + " and category in ('CPA', 'CPA_IOS')";
		// For channel id 202 the query takes the name from cpa_ios_channel_name instead of
		// bi_channel_name, which is what makes the '202' key built in the loop above match.
		mysqlStatement = getMysqlReadStatementFroAmmp(sql);
		mysqlRs = mysqlStatement.executeQuery();
		
		Map<String, Long> priceMap = new HashMap<String, Long>();
		
		while (mysqlRs.next()) {
			
			// The key is the id followed by the name with no separator. If two rows concatenate to
			// the same key, the price read last wins.
			String key = mysqlRs.getString(1) + mysqlRs.getString(2);
			priceMap.put(key, mysqlRs.getLong(3));
			
		}

		return priceMap;
		
	}

	public static void main(String[] args) throws Exception {

		if (args.length == 3) {

			if (DateUtil.getDay(args[0]) != null) {

				AdvCommonInsights advCommonInsights = new AdvCommonInsights();
				advCommonInsights.selectAndInsertMysql(args[0], args[1], args[2]);

			}

		}

	}

}
