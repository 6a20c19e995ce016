/*
 * For one end day, counts distinct paying users and paying devices for each start day from the end
 * day back 59 days. Counts can be split by country tag, and one MySQL row is written per start day
 * and tag. Start days are handled in chunks of five: each chunk's per-day queries are joined with
 * union all into one user query and one device query. Their results are merged per start day and
 * tag, then batched. Old rows for the end day are deleted first, and all batched inserts run and
 * commit once at the end.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算最近60天内每个起始日至当天的充值用户数和设备数
 */
public class AddCashUser extends SQLBase {

	private static final int MaxDayNums = 60;
	/**
	 * MaxDayNums / SeqNum sets the outer loop count: 60 / 5 gives 12 chunks, and offsets run from
	 * 0 to 59.
	 */
	private static final int SeqNum = 5;

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement preparedStatement = null;
		Statement presto = null;
		ResultSet prestoResultSet = null;
		ResultSet prestoResultSet2 = null;
		long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		String nextDay = DateUtil.getFewDaysAgoString(day, 1);

		try {
			String ifornot_tag = " 'nation' as tag ";
			String leftJoin = "";
			String deviceLeftJoin = "";
			// ifornot_country
			if (ifornot_country.equals("true")) {
				ifornot_tag = " ifnull(b.tagvalue, '未知') as tag ";
				leftJoin = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day
						+ "') as b on a.userid = b.id ";
				deviceLeftJoin = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day
						+ "') as b on a.deviceid = b.id ";
			}

			presto = getBigDataStatement(statementId);

			preparedStatement = getMysqlStatement("insert into addcash_user "
					+ "(startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_user,addcash_device) " + "values (?,?," + timezone + ",?,?,?,?,?,?)");

			String deleteSql = "delete from addcash_user where " + "endday = '" + day
					+ "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone;
			// Removes every row that ends on this day in this timezone with server, channel and
			// platform ids of '0', before any insert is batched, so a rerun replaces them.
			preparedStatement.execute(deleteSql);

			/**
			 * 大循环  分片计算
			 */
			int nums = 0;
			while (nums < MaxDayNums / SeqNum) {

				// 拼SQL
				StringBuffer prestoSql = new StringBuffer();
				StringBuffer prestoSql2 = new StringBuffer();
				Map<String, ThreeStringAndTowIntegerBean> tmpMap = new HashMap<>();
				int tmpNum = 0;
				while (tmpNum < SeqNum) {
					boolean isFirst = tmpNum == 0;
					// Offset is nums * SeqNum + tmpNum, so chunk 2 at position 3 gives offset 13,
					// a start day 13 days before the end day.
					int offset = nums * SeqNum + tmpNum;
					String beginDay = DateUtil.getFewDaysAgoString(day, -offset);


					// 是否开服前
					if (!DateUtil.isOpenedDate(beginDay)) {
						tmpNum++;
						continue;
					}

					String timeSql;
					// In multi-timezone mode, dt is widened by one day on each side, and eventtime
					// bounds rows to the local range from the start day's 00:00:00 to the end
					// day's 23:59:59. Otherwise dt alone covers start day through end day.
					if (is_multi_timezone.equals("true")) {
						String beginOneDayBefore = DateUtil.getFewDaysAgoString(beginDay, -1);
						long startTimeStamp = TimeUtil.strToTimestamp(beginDay + " 00:00:00", timezone);
						timeSql = " dt >= '" + beginOneDayBefore + "' and dt <= '" + nextDay + "' and eventtime >=" + startTimeStamp
								+ " and eventtime <=" + endTimeStamp + " ";
					} else {
						timeSql = " dt >= '" + beginDay + "' and dt <= '" + day + "' ";
					}
					String userSql = "select '" + beginDay + "', " + ifornot_tag + ", count(distinct userid) from addcash_view a " + leftJoin + " where"
							+ timeSql + " group by tag";
					prestoSql.append(isFirst ? "" : " union all ").append(userSql);
					
					String deviceSql = "select '" + beginDay + "', " + ifornot_tag + ", count(distinct deviceid) from addcash_view a " + deviceLeftJoin
							+ " where" + timeSql + " group by tag";
					// With computeWithRealdeviceid set, device ids are read from addcash instead.
					// Each id is replaced by realdeviceid where a matching nowdeviceid exists and
					// kept as is otherwise, before distinct devices are counted.
					if(computeWithRealdeviceid) {
						deviceSql = "select '" + beginDay + "', " + ifornot_tag + ", count(distinct deviceid) from (select " +
								"ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash a where "
								+ timeSql + ") a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a"
								+ deviceLeftJoin + " group by tag";
					}
					prestoSql2.append(isFirst ? "" : " union all ").append(deviceSql);
					tmpNum++;
				}

				if (prestoSql.length() > 0) {
					prestoResultSet = presto.executeQuery(prestoSql.toString());
					while (prestoResultSet.next()) {
						String beginDay = prestoResultSet.getString(1);
						String tag = prestoResultSet.getString(2);
						Integer addcash_user = prestoResultSet.getInt(3);
						// Both queries share one bean per start day and tag: the user count fills
						// num1 and the device count fills num2, so a pair found by both queries
						// gives a single row.
						ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = tmpMap.computeIfAbsent(beginDay + "-" + tag, kid -> new ThreeStringAndTowIntegerBean());
						threeStringAndTowIntegerBean.setName1(beginDay);
						threeStringAndTowIntegerBean.setName2(tag);
						threeStringAndTowIntegerBean.setNum1(addcash_user);
					}
					prestoResultSet2 = presto.executeQuery(prestoSql2.toString());
					while (prestoResultSet2.next()) {
						String beginDay = prestoResultSet2.getString(1);
						String tag = prestoResultSet2.getString(2);
						Integer addcash_device = prestoResultSet2.getInt(3);
						ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = tmpMap.computeIfAbsent(beginDay + "-" + tag, kid -> new ThreeStringAndTowIntegerBean());
						threeStringAndTowIntegerBean.setName1(beginDay);
						threeStringAndTowIntegerBean.setName2(tag);
						threeStringAndTowIntegerBean.setNum2(addcash_device);
					}
					List<ThreeStringAndTowIntegerBean> tmpList = new ArrayList<>(tmpMap.values());

					// Each bean becomes a row with its start day and the given day as endday; rows
					// from all chunks stay in the batch until the loop ends.
					for (ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean : tmpList) {
						preparedStatement.setString(1, threeStringAndTowIntegerBean.getName1());
						preparedStatement.setString(2, day);
						preparedStatement.setString(3, threeStringAndTowIntegerBean.getName2());
						preparedStatement.setString(4, "0");
						preparedStatement.setString(5, "0");
						preparedStatement.setString(6, "0");
						preparedStatement.setInt(7, threeStringAndTowIntegerBean.getNum1());
						preparedStatement.setInt(8, threeStringAndTowIntegerBean.getNum2());
						preparedStatement.addBatch();
					}
				}

				nums++;
			}

			// 最后执行
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit(); // 提交JDBC事务
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, presto, prestoResultSet, prestoResultSet2);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			AddCashUser lc = new AddCashUser();
			lc.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
