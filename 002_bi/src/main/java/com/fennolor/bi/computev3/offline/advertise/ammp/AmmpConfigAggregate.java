/*
 * Keeps the latest ad configuration per tracker from one day of adevent rows and upserts it into
 * the MySQL adv_config table. It then copies every MySQL row for the timezone back into the
 * big-data adv_config table's timezone partition. The phases must run in this order, because the
 * second reads what the first has just committed. The MySQL table is the accumulating store: each
 * run adds or updates the trackers seen that day, and the big-data partition is rebuilt from the
 * whole table.
 */
package com.fennolor.bi.computev3.offline.advertise.ammp;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 广告配置聚合
 * 
 */
public class AmmpConfigAggregate extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil t = new TimeUtil();
		PreparedStatement psInsert = null;
		Statement psSelect = null;
		ResultSet rsSelect = null;
		try {
			String whereStr = "";
			// The eventtime window is used when multiple timezones are on or when time_zone is
			// anything other than "20". Only the remaining case reads the single dt partition.
			if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
				String dtStart = DateUtil.getFewDaysAgoString(day, -1); //当地时间是美国时 需要多获取前一天数据
				String dtEnd = DateUtil.getFewDaysAgoString(day, 1); //当地时间是亚州时 需要多获取下一天数据
				long eventTimeStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long eventTimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				whereStr = " dt >= '" + dtStart + "' and dt <= '" + dtEnd + "' and eventtime >= " + eventTimeStart + " and eventtime <= " + eventTimeEnd + " ";
			} else {
				whereStr = " dt = '" + day + "' ";
			}
			
			// row_number over each tracker, newest eventtime first, leaves exactly one row per
			// tracker at rn = 1. The stored configuration is therefore the last one seen in the
			// window. The day string is returned as column 1 and lands in logday.
			String sql = "select '" + day + "', tracker, media, accountid, networkname, campaignname, campaignid," +
					" adgroup, adgroupid, creativename, creativeid, puttype, appid, appname, optimizer, designer, mainbody, material" +
					" from  (" +
					"select tracker, networkname, campaignname, campaignid, adgroup, adgroupid, creativename," +
					" creativeid, appid, appname, optimizer, designer, mainbody, puttype, material, media, accountid," +
					" row_number() over (partition by tracker order by eventtime desc) as rn" +
					" from adevent where " + whereStr + ")a where a.rn = 1";
			psSelect = getBigDataStatement(statementId);
			rsSelect = psSelect.executeQuery(sql);
			// The update list leaves logday, timezone and tracker out. An existing row therefore
			// keeps its logday while every configuration column takes the new value.
			psInsert = getMysqlStatement("insert into adv_config(logday, timezone, tracker, campaign_platform, media, account_id, networkname, campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode, app_id, app_name, optimizer, designer, main_body, material) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
					+ " on duplicate key update campaign_platform=values(campaign_platform), media=values(media), account_id=values(account_id), networkname=values(networkname), campaignname=values(campaignname), campaign_id=values(campaign_id), adgroup=values(adgroup), adgroup_id=values(adgroup_id), creativename=values(creativename), creative_id=values(creative_id), delivery_mode=values(delivery_mode), app_id=values(app_id), app_name=values(app_name), optimizer=values(optimizer), designer=values(designer), main_body=values(main_body), material=values(material)");
			while (rsSelect.next()) {
				psInsert.setString(1, rsSelect.getString(1));
				psInsert.setString(2, timezone);
				psInsert.setString(3, rsSelect.getString(2));
				// campaign_platform is always written empty. From here the result columns sit one
				// behind the parameters, so column 3 (media) fills parameter 5 and column 18
				// (material) fills parameter 20.
				psInsert.setString(4, "");
				psInsert.setString(5, rsSelect.getString(3));
				psInsert.setString(6, rsSelect.getString(4));
				psInsert.setString(7, rsSelect.getString(5));
				psInsert.setString(8, rsSelect.getString(6));
				psInsert.setString(9, rsSelect.getString(7));
				psInsert.setString(10, rsSelect.getString(8));
				psInsert.setString(11, rsSelect.getString(9));
				psInsert.setString(12, rsSelect.getString(10));
				psInsert.setString(13, rsSelect.getString(11));
				// delivery_mode is bound as an int from puttype; a NULL puttype becomes 0 through
				// getInt.
				psInsert.setInt(14, rsSelect.getInt(12));
				psInsert.setString(15, rsSelect.getString(13));
				psInsert.setString(16, rsSelect.getString(14));
				psInsert.setString(17, rsSelect.getString(15));
				psInsert.setString(18, rsSelect.getString(16));
				psInsert.setString(19, rsSelect.getString(17));
				psInsert.setString(20, rsSelect.getString(18));
				psInsert.addBatch();
			}
			psInsert.executeBatch();
			psInsert.getConnection().commit();
			
			// Reads the timezone's whole configuration, including rows from earlier days, in the
			// column order of the overwrite statement below.
			psInsert = getMysqlStatement("select tracker, campaign_platform, media, account_id, networkname," +
					" campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode," +
					" app_id, app_name, optimizer, designer, main_body, material, logday from adv_config where timezone = ?");
			psInsert.setString(1, timezone);
			rsSelect = psInsert.executeQuery();
			psSelect = getBigDataStatement(statementId);
			
			StringBuilder sb = new StringBuilder();
			List<Object> params = new ArrayList<Object>();
			while (rsSelect.next()) {
				sb.append("(");
				// Each row contributes one placeholder for each of columns 1 to 19. Column 12
				// (delivery_mode) stays an int, and NULL strings become "". For 3 rows this gives
				// 57 parameters and three "(...)," groups, whose trailing comma is cut below.
				for (int i =1; i < 20; i++) {
					if (i == 12) {
						params.add(rsSelect.getInt(i));
					} else {
						String s = rsSelect.getString(i);
						params.add(s == null ? "" : s);
					}
					sb.append(i == 19 ? "?" : "?,");
				}
				sb.append("),");
			}
			// With no MySQL rows, nothing is executed and the big-data partition keeps its
			// previous contents.
			if (sb.length() > 0) {
				String overWriteSql = "insert overwrite table adv_config (tracker, campaign_platform, media, account_id, networkname," +
						" campaignname, campaign_id, adgroup, adgroup_id, creativename, creative_id, delivery_mode," +
						" app_id, app_name, optimizer, designer, main_body, material, dt) partition(timezone="+Integer.parseInt(timezone.trim())+") values " + sb.substring(0, sb.length() - 1);
				PreparedStatement psOverWrite = psSelect.getConnection().prepareStatement(overWriteSql);
				try {
					// Parameters are bound in collection order, so index i + 1 matches the i-th
					// placeholder across all rows.
					for (int i = 0; i < params.size(); i++) {
						Object p = params.get(i);
						if (p instanceof Integer) {
							psOverWrite.setInt(i + 1, (Integer) p);
						} else {
							psOverWrite.setString(i + 1, (String) p);
						}
					}
					psOverWrite.executeUpdate();
				} finally {
					psOverWrite.close();
				}
			}
		} finally {
			closeAllConnection(psInsert, psSelect, rsSelect);
		}
		LOGGER.info("end, useTime={}", t.getTimeAndReset());
	}
	
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AmmpConfigAggregate r = new AmmpConfigAggregate();
			r.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
