/*
 * Computes, for one end day and time zone, per-server counts of distinct active users and devices
 * over trailing windows of 1 to 60 days. It reads from the big-data side through
 * getBigDataStatement and writes rows into the MySQL dau table. Inherited flags decide whether
 * removed devices or removed users are excluded and whether devices are split by tag value.
 * Windows are queried in groups of five joined with union all. The user and device results are
 * merged per window start, tag and server, then every insert is sent in one final batch and
 * committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {
	/**
	 * Longest window in days; windows span 1 through 60 days ending on the given day.
	 */
	private final static int MaxDayNums = 60;
	/**
	 * Windows per query; with 60 days this gives 60 / 5 = 12 round trips of two queries each.
	 */
	private final static int SeqNum = 5;
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// The time zone is spliced straight into SQL text below, so any non-numeric value is
		// refused here; a null value skips the check.
		if (timezone != null && !isNumeric(timezone)) {
			throw new IllegalArgumentException("invalid timezone: " + timezone);
		}
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;
		ResultSet rs1 = null;
		try {
			String delDeviceTable = "";
			String delDeviceIsNull = "";
			// When set, devices listed in remove_deviceid_kudu since mOpenDate are dropped by the
			// left join plus the "is null" filter.
			if (adid_deviceid_num != null) {
				delDeviceTable = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"
						+ mOpenDate + "' and c.devicetype = 1 ";
				delDeviceIsNull = " and c.deviceid is null ";
			}
			String delUserTable = "";
			String delUserIsNull = "";
			// Same anti-join pattern for users, but only when the flag is exactly "true".
			if (remove_userid != null && remove_userid.equals("true")) {
				delUserTable = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"
						+ mOpenDate + "' and c.usertype = 1 ";
				delUserIsNull = " and c.userid is null ";
			}
			String tagValue_col = "";
			String deviceTable = "";
			// With country splitting on, each device takes its devicetag value, and a device
			// without a tag falls into the '未知' group. Otherwise every row is grouped under the
			// single tag 'nation'.
			if (ifornot_country.equals("true")) {
				tagValue_col = " ifnull(b.tagvalue, '未知') as tag ";
				deviceTable = " left join "
						+ "(select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b "
						+ "on a.deviceid = b.id ";
			} else {
				tagValue_col = " 'nation' as tag ";
			}
			statement = getBigDataStatement(statementId);
			// Columns are start day, end day, tag, server id, dau and dad; channel and platform
			// are fixed to '0' and the time zone is inlined.
			ps = getMysqlStatement("insert into dau (startday, endday, timezone, tagvalue, serverid, channelid," +
					" platformid, dau, dad) values (?,?," + timezone + ",?,?,'0','0',?,?)");
			// Clears earlier per-server results for this end day and time zone so that a rerun
			// does not leave duplicate rows.
			ps.execute("delete from dau where endday = '" + day + "' and serverid != '0' and channelid = '0' and platformid = '0'" + " and timezone=" + timezone);
			int maxSeqNum = MaxDayNums / SeqNum;
			for (int i = 0; i < maxSeqNum; i++) {
				StringBuffer sqlUserSb = new StringBuffer();
				StringBuffer sqlDeviceSb = new StringBuffer();
				Map<String, ThreeStringAndTowIntegerBean> dauMaps = new HashMap<>();
				for (int j = 0; j < SeqNum; j++) {
					boolean isFirst = j == 0;
					// Offset in days back from the given day; for example, i = 2 and j = 3 gives
					// delta 13, a 14-day window.
					int delta = i * SeqNum + j;
					String day1 = DateUtil.getFewDaysAgoString(day, -delta);
					// Start days before the opening date are left out, so that group may produce
					// fewer than five subqueries, or none.
					if (!DateUtil.isOpenedDate(day1)) {
						continue;
					}
					// Counts distinct users per tag and server over the inclusive range from day1
					// to day. The literal day1 is the first column, which tells the union's rows
					// apart.
					String singleDaySqlUser = "select '" + day1 + "'," +
							" tagvalue," +
							" a.serverid," +
							" count(distinct a.userid)" +
							"from dayuseractive a" + delUserTable +
							" where a.dt >= '" + day1 + "' and a.dt <= '" + day +
							"' and a.timezone=" + timezone + delUserIsNull +
							" group by tagvalue, a.serverid";
					sqlUserSb.append(isFirst ? "" : " union all ").append(singleDaySqlUser);
					// Device counterpart of the query above, using the tag column and joins chosen
					// earlier, grouped by that tag and server.
					String singleDaySqlDevice = "select '" + day1 + "'," +
							tagValue_col + "," +
							"serverid," +
							" count(distinct a.deviceid)" +
							" from dayuseractive a " + deviceTable + delDeviceTable +
							" where a.dt >= '" + day1 +
							"' and a.dt <= '" + day +
							"' and a.timezone=" + timezone +
							delDeviceIsNull +
							" group by tag,serverid";
					sqlDeviceSb.append(isFirst ? "" : " union all ").append(singleDaySqlDevice);
				}
				// An empty buffer means every start day in this group was before opening, so no
				// query is sent.
				if (sqlUserSb.length() > 0) {
					rs = statement.executeQuery(sqlUserSb.toString());
					while (rs.next()) {
						String day1 = rs.getString(1);
						String tagValue = rs.getString(2);
						String serverid = rs.getString(3);
						Integer dau = rs.getInt(4);
						// The key day1-tag-server lets a user row and a device row for the same
						// window land in one bean: num1 holds dau and num2 holds dad.
						ThreeStringAndTowIntegerBean integerBean = dauMaps.computeIfAbsent(day1 + "-" + tagValue + "-" + serverid,
								k -> new ThreeStringAndTowIntegerBean());
						integerBean.setName1(day1);
						integerBean.setName2(tagValue);
						integerBean.setName3(serverid);
						integerBean.setNum1(dau);
					}
					rs1 = statement.executeQuery(sqlDeviceSb.toString());
					while (rs1.next()) {
						String day1 = rs1.getString(1);
						String tagValue = rs1.getString(2);
						String serverid = rs1.getString(3);
						Integer dad = rs1.getInt(4);
						ThreeStringAndTowIntegerBean integerBean = dauMaps.computeIfAbsent(day1 + "-" + tagValue + "-" + serverid,
								k -> new ThreeStringAndTowIntegerBean());
						integerBean.setName1(day1);
						integerBean.setName2(tagValue);
						integerBean.setName3(serverid);
						integerBean.setNum2(dad);
					}
					// One insert per merged key is queued; the map is rebuilt for each group, so
					// keys never carry over between groups.
					for (ThreeStringAndTowIntegerBean bean : new ArrayList<>(dauMaps.values())) {
						ps.setString(1, bean.getName1());
						ps.setString(2, day);
						ps.setString(3, bean.getName2());
						ps.setString(4, bean.getName3());
						ps.setInt(5, bean.getNum1());
						ps.setInt(6, bean.getNum2());
						ps.addBatch();
					}
				}
			}
			// Rows from all twelve groups go out in one batch, followed by a single commit.
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Closes only the last result sets assigned to rs and rs1, together with both
			// statements.
			closeAllConnection(ps, statement, rs, rs1);
		}
	}

	/**
	 * Returns true for any text BigDecimal accepts after trimming, such as "8", "-5" or "5.5".
	 */
	private static boolean isNumeric(String value) {
		try {
			new BigDecimal(value.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only when exactly three arguments are given (day, statement id, time zone) and the
		// day parses; otherwise it does nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			Dau dau = new Dau();
			dau.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
