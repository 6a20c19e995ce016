/*
 * Counts, per area and tag value, the distinct users and devices that paid in windows ending on
 * the run day, for each of the last 60 start days. The channel ids of each area are loaded from
 * bi_channel first. The start days are then handled in six batches of ten, each batch becoming one
 * union-all user query and one device query on the big-data side. Both results are merged by start
 * day, tag and area and queued as inserts, and a single executeBatch and commit at the end writes
 * every batch along with the leading delete.
 */
package com.fennolor.bi.computev2.offline.area;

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
 * 按地区统计充值用户数与充值设备数   table: addcash_user_area
*/
public class AddCashUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Sixty start days walked in groups of SeqNum, so 60 / 10 gives six rounds of queries.
	 */
	private static final int MaxDayNums = 60;
	private static final int SeqNum = 10;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pst = null;
        PreparedStatement insertPst = null;
        Statement st = null;
        ResultSet rsChannels = null;
        ResultSet rsFirst = null;
        ResultSet rsSecond = null;
		// Upper eventtime bound for multi-timezone windows: the last second of the run day in the
		// given timezone.
		long dayStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		// The day after the run day, used as the upper dt partition in multi-timezone mode.
		String timeCondition = DateUtil.getFewDaysAgoString(day, 1);

		try {
			String tagCol;
			String tagJoin;
			String deviceTagJoin;
			// With country tagging, users take their tag from tag and devices from devicetag,
			// using tag rows from the open date to the run day, and a missing tag shows as '未知'.
			// Otherwise every row gets 'nation'.
			if (ifornot_country.equals("true")){
				tagCol = " ifnull(b.tagvalue, '未知') as tag ";
				tagJoin = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.userid = b.id ";
				deviceTagJoin = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ";
			} else {
				tagCol = " 'nation' as tag ";
				tagJoin = "";
				deviceTagJoin = "";
			}

			Map<String, List<String>> areaChannels = new HashMap<>();
			pst = getMysqlStatement("select distinct area, id from bi_channel");
			rsChannels = pst.executeQuery();
			String key;
			List<String> values;
			// Groups channel ids by area. Each list is created together with its first id, so
			// every list used below is non-empty and each IN clause gets its closing parenthesis.
			while (rsChannels.next()) {
				key = rsChannels.getString(1);
				values = areaChannels.get(key);
				if (values == null) {
					values = new ArrayList<>();
					areaChannels.put(key, values);
				}
				values.add(rsChannels.getString(2));
			}

			Map<String, ThreeStringAndTowIntegerBean> computeResult;
			st = getBigDataStatement(statementId);

			String insertSql = "insert into addcash_user_area (startday,endday,timezone,tagvalue,area,addcash_user,addcash_device) values (?,?," + timezone + ",?,?,?,?)";
            insertPst = getMysqlStatement(insertSql);
            // Covers every area row whose window ends on the run day for this timezone, and is
            // queued ahead of all inserts.
            insertPst.addBatch("delete from addcash_user_area where endday = '"+ day +"' and timezone="+timezone);
            String innerDay;

            String innerCondition;
            StringBuffer queryUserSql;
            StringBuffer queryDeviceSql;
            boolean first;
			boolean isFirst;
            ThreeStringAndTowIntegerBean bean;
            // 每批 SeqNum 天合并成一条 union all 查询
            for (int i = 0; i < MaxDayNums / SeqNum; i++) {
                queryUserSql = new StringBuffer();
                queryDeviceSql = new StringBuffer();
                computeResult = new HashMap<>();
                for (int j = 0; j < SeqNum; j++) {
                	// For run day D, round i and offset j give the start day D minus (i*10+j).
                	// Round 0 covers D back to D-9, and round 5 covers D-50 to D-59.
                	innerDay = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
                    if (DateUtil.isOpenedDate(innerDay)) {
                        first = true;
                    	for (Map.Entry<String, List<String>> entry : areaChannels.entrySet()) {
                    		// Only the first area of the batch's first offset (j == 0) is written
                    		// without a leading union all.
                    		isFirst = j == 0 && first;
                    		if (isFirst) {
								first = false;
							}
							StringBuffer queryUserSqlAreaPart = new StringBuffer();
							StringBuffer queryDeviceSqlAreaPart = new StringBuffer();

							if (is_multi_timezone.equals("true")){
								String dayPre = DateUtil.getFewDaysAgoString(innerDay, -1);
								long beginTimeStamp = TimeUtil.strToTimestamp(innerDay + " 00:00:00", timezone);
								// The window runs from the start day's local midnight to the run
								// day's last local second, with dt widened by one day on each
								// side.
								innerCondition = " dt >= '"+ dayPre + "' and dt <= '"+ timeCondition + "' " +
										"and eventtime >=" + beginTimeStamp + " and eventtime <=" + dayStamp + " ";
							} else {
								// The window is every partition from the start day through the run
								// day, so a start day ten days back counts payers over eleven
								// days.
								innerCondition = " dt >= '"+ innerDay + "' and dt <= '" + day + "' ";
							}

							queryUserSqlAreaPart.append("select '" + innerDay + "', " + tagCol + ", '" + entry.getKey()
									+ "' as area ,count(distinct userid) from addcash a " + tagJoin+ " where " + innerCondition
									+ " and channel in (");
							for (int k = 0; k < entry.getValue().size(); k++) {
								if (k != entry.getValue().size() - 1) {
									queryUserSqlAreaPart.append("'").append(entry.getValue().get(k)).append("',");
								} else {
									queryUserSqlAreaPart.append("'").append(entry.getValue().get(k)).append("')");
								}
							}
							queryUserSqlAreaPart.append(" group by tag ");

							queryUserSql.append(isFirst ? "" : " union all ").append(queryUserSqlAreaPart);

							queryDeviceSqlAreaPart.append("select '" + innerDay + "', " + tagCol + ", '" + entry.getKey()
									+ "' as area ,count(distinct deviceid) from addcash a " + deviceTagJoin+ " where " + innerCondition
									+ " and channel in (");
							for (int k = 0; k < entry.getValue().size(); k++) {
								if (k != entry.getValue().size() - 1) {
									queryDeviceSqlAreaPart.append("'").append(entry.getValue().get(k)).append("',");
								} else {
									queryDeviceSqlAreaPart.append("'").append(entry.getValue().get(k)).append("')");
								}
							}
							queryDeviceSqlAreaPart.append(" group by tag ");

							queryDeviceSql.append(isFirst ? "" : " union all ").append(queryDeviceSqlAreaPart);
						}
					}
				}

				if (queryUserSql.length() > 0) {
					String dt;
					String tag;
					String area;

					Integer addCashUser;
					rsFirst = st.executeQuery(queryUserSql.toString());
					while (rsFirst.next()) {
						dt = rsFirst.getString(1);
						tag = rsFirst.getString(2);
						area = rsFirst.getString(3);
						addCashUser = rsFirst.getInt(4);
						// The key joins start day, tag and area, so the device count from the
						// second query lands on the same bean as the user count.
						bean = computeResult.computeIfAbsent(dt + "-" + tag + "-" + area, key1 -> new ThreeStringAndTowIntegerBean());
						bean.setName1(dt);
						bean.setName2(tag);
						bean.setName3(area);
						bean.setNum1(addCashUser);
					}
					Integer addCashDevice;
					rsSecond = st.executeQuery(queryDeviceSql.toString());
					while (rsSecond.next()) {
						dt = rsSecond.getString(1);
						tag = rsSecond.getString(2);
						area = rsSecond.getString(3);
						addCashDevice = rsSecond.getInt(4);
						bean = computeResult.computeIfAbsent(dt + "-" + tag + "-" + area, key1 -> new ThreeStringAndTowIntegerBean());
						bean.setName1(dt);
						bean.setName2(tag);
						bean.setName3(area);
						bean.setNum2(addCashDevice);
					}

					// Startday is the window's first day and endday is the run day.
					for (ThreeStringAndTowIntegerBean item : new ArrayList<>(computeResult.values())) {
						insertPst.setString(1, item.getName1());
						insertPst.setString(2, day);
						insertPst.setString(3, item.getName2());
						insertPst.setString(4, item.getName3());
						insertPst.setInt(5, item.getNum1());
						insertPst.setInt(6, item.getNum2());
						insertPst.addBatch();
					}
				}
			}

			insertPst.executeBatch();
			insertPst.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, insertPst, st, rsChannels, rsFirst, rsSecond);
        }
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			AddCashUser model = new AddCashUser();
			model.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
