/*
 * Estimates daily CPA spend from distinct ad ids instead of users and upserts it into
 * adv_common_insights. getCpaPrice loads the prices for category 'CPA', keyed by network name
 * alone. If no price is configured, the run returns before querying or writing anything. Otherwise
 * the price keys become an IN filter on adevent_view, distinct adid is counted per network,
 * country and platform for the day, and each priced group becomes one row with spend = count ×
 * price / 100. main runs one day from arguments.
 */
package com.fennolor.bi.computev2.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.StringUtil;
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
public class AdvCommonInsightsOS extends SQLBase {
	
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
			
			// 没有对应的渠道cpa价格配置,则不统计
			if (cpaPriceMap == null || cpaPriceMap.isEmpty()) {
				
				// Returning here still passes through finally, so the end line is logged even for
				// a skipped day.
				return;
				
			}
			
			// 获取查询条件
			String condition = StringUtil.getSqlStringInCondition(cpaPriceMap.keySet());
			String timeStr;
			// Here only is_multi_timezone chooses the filter. When it is set, dt spans from the
			// day before to the day after, and eventtime is bounded by the first and last second
			// of the day in timeZone. Otherwise the dt partition alone selects the day.
			if (is_multi_timezone.equals("true")) {
				String startDay = DateUtil.getFewDaysAgoString(dt, -1);
				String endDay = DateUtil.getFewDaysAgoString(dt, 1);
				long startTime = TimeUtil.strToTimestamp(dt + " 00:00:00", timeZone);
				long endTime = TimeUtil.strToTimestamp(dt + " 23:59:59", timeZone);
				timeStr = " dt >= '" + startDay + "' and dt <= '" + endDay + "' and eventtime >= " + startTime + " and eventtime <= " + endTime + " ";
			} else {
				timeStr = " dt = '" + dt + "' ";
			}
			
			statement = getBigDataStatement(statementId);
			
			// 查询CPA渠道的去重adid数
			StringBuilder clickSql = new StringBuilder();
			clickSql.append("select networkname, country, platform, count(distinct adid) from adevent_view where ");
			clickSql.append(timeStr + " and networkname in " + condition + " ");
			clickSql.append("group by networkname, country, platform");

			rs = statement.executeQuery(clickSql.toString());

			StringBuilder column = new StringBuilder();
			column.append("insert into adv_common_insights (day, media, account_id, platform, campaign_name, campaign_id,");
			column.append(" adgroup_name, adgroup_id, ad_name, ad_id, country, spend, currency, impressions, ");
			// Same upsert shape as the user-based job: only spend changes on a duplicate key, so
			// reruns overwrite the day's spend.
			column.append("clicks, agent_name) values ('" + dt + "', ?, '', ?, ?, ?, ?, ?, ?, ?, ?, ?, '', 0, 0, '') ");
			column.append("on duplicate key update spend=values(spend)");

			pstatement = getMysqlStatement(column.toString());

			// 计算结果
			while (rs.next()) {

				String networkName = rs.getString(1);
				String country = rs.getString(2);
				String platform = rs.getString(3);
				Integer count = rs.getInt(4);
				Long cpa = cpaPriceMap.get(networkName);
				// A group without a price is skipped instead of being written with zero spend.
				if (cpa == null) continue;

				pstatement.setString(1, networkName);
				pstatement.setString(2, platform);
				// The network name fills all six campaign, adgroup and ad columns, so each row
				// stands for a whole network.
				pstatement.setString(3, networkName);
				pstatement.setString(4, networkName);
				pstatement.setString(5, networkName);
				pstatement.setString(6, networkName);
				pstatement.setString(7, networkName);
				pstatement.setString(8, networkName);
				pstatement.setString(9, country);
				// Integer times Long unboxes to long arithmetic. For example, 12 ad ids at price
				// 150 give 1800 / 100 = 18.0, kept to two decimal places.
				pstatement.setDouble(10, NumberUtil.doubleKeepTwoNumber(count * cpa * 1.0 / 100));

				pstatement.addBatch();

			}

			pstatement.executeBatch();
			pstatement.getConnection().commit();

		} finally {
			
			closeAllConnection(pstatement, statement, rs);
			closeAllConnection(mysqlStatement, statement, mysqlRs);
			
			// Written inside finally, so the elapsed time is logged even when the run returns
			// early.
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		}

	}
	
	/**
	 * 查询渠道对应的cpa价格
	 */
	public Map<String, Long> getCpaPrice(ResultSet mysqlRs, PreparedStatement mysqlStatement, Integer projectId) throws Exception {
		
		// 查询cpa价格
		String sql = "select network_name, cpa_price from project_channel where pid = " + projectId + " and category = 'CPA'";
		mysqlStatement = getMysqlReadStatementFroAmmp(sql);
		mysqlRs = mysqlStatement.executeQuery();
		
		Map<String, Long> priceMap = new HashMap<String, Long>();
		
		while (mysqlRs.next()) {
			
			// The map is keyed by network name only, so if two rows share a name, the price read
			// last is kept.
			String key = mysqlRs.getString(1);
			priceMap.put(key, mysqlRs.getLong(2));
			
		}

		return priceMap;
		
	}

	public static void main(String[] args) throws Exception {

		if (args.length == 3) {

			if (DateUtil.getDay(args[0]) != null) {

				AdvCommonInsightsOS advCommonInsightsOS = new AdvCommonInsightsOS();
				advCommonInsightsOS.selectAndInsertMysql(args[0], args[1], args[2]);

			}

		}

	}

}
