/*
 * Records the ad configuration combinations first seen on a day and mirrors them into the MySQL
 * table adv_config. In the big-data store, each distinct platform, country, network, campaign,
 * adgroup and creative combination from that day's adevent that is not yet stored is appended to
 * advconfigaggregate with dt as its logday. The rows with that logday are then read back and
 * replace the day's adv_config rows in one committed batch. Emoji are filtered from the text
 * fields along the way. main runs one day from arguments.
 */
package com.fennolor.bi.computev2.offline.advertise;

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
 * 广告系统信息表
 */
public class AdvConfigAggregate extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", dt, statementId, timeZone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement pstatement = null;
		Statement statement = null;
		ResultSet rs = null;

		try {

			statement = getBigDataStatement(statementId);

			// 新增当天出现的广告配置组合
			StringBuilder sql = new StringBuilder();
			sql.append("insert into table advconfigaggregate ");
			// Inserts only those combinations not already in advconfigaggregate, using an
			// anti-join on all six columns. Each combination is stamped with the first day it
			// appeared. Nulls in platform, country, campaign, adgroup and creative are replaced
			// with empty strings so that they match in the join.
			sql.append("select '" + dt + "', a.platform, a.country, a.network, a.campaign, a.adgroup, a.creative from ");
			sql.append("(select distinct ifnull(cast(platform as string),'') platform, ifnull(country,'') country, networkname as network, ");
			sql.append("ifnull(campaignname,'') as campaign, ifnull(adgroup,'') adgroup, ifnull(creativename,'') as creative from adevent where dt = '" + dt + "')a ");
			sql.append("left join ");
			sql.append("(select platform, country, network, campaign, adgroup, creative from advconfigaggregate)b ");
			sql.append("on a.platform = b.platform and a.country = b.country and a.network = b.network and a.campaign = b.campaign and a.adgroup = b.adgroup and a.creative = b.creative ");
			sql.append("where b.network is null");

			// This insert must finish before the read below, because the read sees only
			// combinations whose logday is dt. A combination seen on an earlier day keeps its
			// older logday and is not added again.
			statement.execute(sql.toString());

			// Empties the builder so it can be reused for the second query.
			sql.setLength(0);
			sql.append("select logday, platform, country, network, campaign, adgroup, creative from advconfigaggregate where ");
			sql.append("logday = '" + dt + "'");

			// On a rerun for the same dt, the anti-join adds nothing new, but this read still
			// returns the combinations stored earlier for that day, so adv_config is rebuilt
			// identically.
			rs = statement.executeQuery(sql.toString());

			String column = "insert into adv_config(logday,platform,country,networkname,campaignname,adgroup,creativename) values (?,?,?,?,?,?,?)";
			pstatement = getMysqlStatement(column);

			pstatement.addBatch("delete from adv_config where logday = '" + dt + "'");

			while (rs.next()) {

				pstatement.setString(1, rs.getString(1));
				pstatement.setString(2, rs.getString(2));
				pstatement.setString(3, rs.getString(3));
				// The network, campaign, adgroup and creative text passes through
				// StringUtil.filterEmoji; logday, platform and country are copied unchanged.
				pstatement.setString(4, StringUtil.filterEmoji(rs.getString(4), null));
				pstatement.setString(5, StringUtil.filterEmoji(rs.getString(5), null));
				pstatement.setString(6, StringUtil.filterEmoji(rs.getString(6), null));
				pstatement.setString(7, StringUtil.filterEmoji(rs.getString(7), null));

				pstatement.addBatch();

			}

			pstatement.executeBatch();
			pstatement.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			
			closeAllConnection(pstatement, statement, rs);
			
		}

	}

	public static void main(String[] args) throws Exception {

		// Expects day, statement id and time zone. Any other argument count, or a day for which
		// DateUtil.getDay returns null, leaves both stores untouched.
		if (args.length == 3) {

			if (DateUtil.getDay(args[0]) != null) {

				AdvConfigAggregate acAggregate = new AdvConfigAggregate();
				acAggregate.selectAndInsertMysql(args[0], args[1], args[2]);

			}

		}

	}

}
