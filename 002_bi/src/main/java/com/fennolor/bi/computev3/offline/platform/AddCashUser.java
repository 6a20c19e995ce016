/*
 * Counts, for every window of one to 60 days ending on the given day, the distinct paying users
 * and distinct paying devices per tag and platform in addcash, and rewrites them into
 * addcash_user. Each of twelve outer steps builds two union-all queries of five windows each, one
 * over userid and one over deviceid. The rows of both queries are merged by start day, tag and
 * platform in a map, and each merged key becomes one insert. The batch begins with a delete of the
 * end day's non-zero-platform rows, and one commit follows all steps.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddCashUser extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger( "calculate" );
	private static final int MaxDayNums = 60;
	private static final int SeqNum = 5;
    @Override
	public void selectAndInsertMysql(String day, String statementId, String timezone ) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement bigDataStatement = null;
		ResultSet rs = null;
		ResultSet rs_device = null;

		final long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		final String nextDay = DateUtil.getFewDaysAgoString(day, 1);

		try {
			String tag_where = "";
			String tag_sql = "";
			String device_sql = "";
			// With country tagging on, users take their tag from the tag table and fall back to a
			// fixed label when none matches. The device query inner-joins devicetag, so only
			// devices with a tag row are counted. Otherwise every row gets the tag 'nation' and no
			// join is added.
			if (ifornot_country.equals("true")){
				tag_where = " ifnull(b.tagvalue, '未知') as tag ";
				tag_sql = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.userid = b.id ";
				device_sql = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.deviceid = b.id ";
			} else {
				tag_where = " 'nation' as tag ";
			}
			bigDataStatement = getBigDataStatement(statementId);
			ps = getMysqlStatement("insert into addcash_user (startday,endday,timezone,tagvalue,platformid,addcash_user,addcash_device) values (?,?,"+timezone+",?,?,?,?)");
			ps.addBatch("delete from addcash_user where endday = '" + day +"' and platformid != '0' and timezone="+timezone);
			String querySql = null;
			String querySql_device = null;
			boolean isFirst = true;
			StringBuffer sqlBuffer = null;
			StringBuffer sqlBuffer_device = null;

			int seqNum = 1;
			// Twelve steps of SeqNum = 5 give offsets 0 to 59. For example, i = 3 and j = 4 give
			// 19, a start day 19 days before day and a 20-day window.
			int maxDayNum = 12;
			for (int i = 0; i < maxDayNum; i++) {
				sqlBuffer = new StringBuffer();
				sqlBuffer_device = new StringBuffer();
				// The map is created anew for each outer step, so each step's inserts come only
				// from its own two queries.
				HashMap<String, ThreeStringAndTowIntegerBean> userDeviceMap = new HashMap<String, ThreeStringAndTowIntegerBean>();
				for (int j = 0; j < SeqNum; j++) {
					isFirst = j == 0 ? true : false;
					String startday = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + j));
					if (!DateUtil.isOpenedDate(startday)) {
						continue;
					}

					String condition;
					// In multi-timezone mode, dt is widened by one day on each side, and eventtime
					// limits the window to startday 00:00:00 through day 23:59:59 in the timezone.
					// Otherwise dt alone bounds the window. Both queries share this condition, so
					// user and device counts cover the same span.
					if (is_multi_timezone.equals("true")) {
						final String queryStartDay = DateUtil.getFewDaysAgoString(startday, -1);
						final long startTime = TimeUtil.strToTimestamp(startday + " 00:00:00", timezone);
						condition = " dt >= '" + queryStartDay+ "' and dt <= '" + nextDay + "' and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
					} else {
						condition = " dt >= '" + startday + "' and dt <= '" + day + "' ";
					}

					querySql = "select '" + startday + "', " + tag_where + " ,platform,count(distinct userid) from addcash a " + tag_sql + " where " +condition + " group by tag, platform";
					sqlBuffer.append(isFirst ? "" : " union all ").append(querySql);

					querySql_device = "select '" + startday + "', " + tag_where + " ,platform,count(distinct deviceid) from addcash a " + device_sql + " where " + condition + " group by tag, platform";
					sqlBuffer_device.append((isFirst ? "" : " union all ")).append(querySql_device);
				}
				if (sqlBuffer.length() > 0) {
					rs = bigDataStatement.executeQuery(sqlBuffer.toString());
					while(rs.next())
					{
						String initDate = rs.getString(1);
						String country = rs.getString(2);
						String platform = rs.getString(3);
						Integer userNum = rs.getInt(4);
						// The key joins start day, tag and platform, and computeIfAbsent lets the
						// device loop below find and complete the same bean.
						ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = userDeviceMap.computeIfAbsent(initDate + "-" + country + "-" + platform, k -> new ThreeStringAndTowIntegerBean());
						threeStringAndTowIntegerBean.setName1(initDate);
						threeStringAndTowIntegerBean.setName2(country);
						threeStringAndTowIntegerBean.setName3(platform);
						threeStringAndTowIntegerBean.setNum1(userNum);
					}
					rs_device = bigDataStatement.executeQuery(sqlBuffer_device.toString());
					while(rs_device.next())
					{
						String initDate = rs_device.getString(1);
						String country = rs_device.getString(2);
						String platform = rs_device.getString(3);
						Integer deviceNum = rs_device.getInt(4);
						// A key found only by the device query gets a new bean whose user count
						// these loops leave unset. A key found only by the user query keeps its
						// device count unset.
						ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean = userDeviceMap.computeIfAbsent(initDate + "-" + country + "-" + platform, k -> new ThreeStringAndTowIntegerBean());
						threeStringAndTowIntegerBean.setName1(initDate);
						threeStringAndTowIntegerBean.setName2(country);
						threeStringAndTowIntegerBean.setName3(platform);
						threeStringAndTowIntegerBean.setNum2(deviceNum);
					}
					ArrayList<ThreeStringAndTowIntegerBean> threeStringAndTowIntegerBeans = new ArrayList<>(userDeviceMap.values());
					for (ThreeStringAndTowIntegerBean threeStringAndTowIntegerBean : threeStringAndTowIntegerBeans){
						ps.setString(1, threeStringAndTowIntegerBean.getName1());
						ps.setString(2, day);
						ps.setString(3, threeStringAndTowIntegerBean.getName2());
						// The platform was read as a string and must parse as an int.
						ps.setInt(4, Integer.parseInt(threeStringAndTowIntegerBean.getName3()));
						ps.setInt(5, threeStringAndTowIntegerBean.getNum1());
						ps.setInt(6, threeStringAndTowIntegerBean.getNum2());
						ps.addBatch();
					}
				}
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		}
		finally {
			closeAllConnection( ps, bigDataStatement, rs, rs_device );
		}
	}
	public static void main(String [] args) throws Exception{
		if (args.length == 3) {
			if (null != DateUtil.getDay(args[0])) {
				new AddCashUser().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
