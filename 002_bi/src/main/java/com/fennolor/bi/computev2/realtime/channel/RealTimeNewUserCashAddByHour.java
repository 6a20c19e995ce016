/*
 * Sums realtime_addcash amounts per hour and channel for one day, counting only users with no
 * totalusercreate record in this timezone with an earlier createday. The sums are reduced by
 * RealTimeComputeUtil into a map keyed by hour and channel. The map replaces all channel-level
 * rows of realtime_new_user_cashadd_by_hour for that day and timezone, and the insert connection
 * is committed after the batch.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 
 * 实时统计新用户当天每小时的充值金额
 *
 */
public class RealTimeNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_by_hour";
	
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		String selectSql = null;
		PreparedStatement mysqlInsertPS = null;
		PreparedStatement mysqlSelectPS = null;

		ResultSet rs = null;

		try {
			
			String dayhour = " left(a.logtime,13) as hour ";
			String min = " logtime ";
			List<String> selectParams = new ArrayList<String>();
			String logdaytime = " logday = ? ";
			if(is_multi_timezone.equals("true")){
				String logdayStart = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String logdayEnd = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");
				long timestampStart = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long timestampEnd = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// In multi-timezone mode, the hour comes from eventtime shifted by (timezone - 8)
				// hours, so the timezone is bound first.
				dayhour = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((?-8)*60) minute),13) as hour ";
				selectParams.add(timezone);
				min = " eventtime ";
				// The widened logday window and the local-day eventtime bounds are concatenated as
				// literals rather than bound.
				logdaytime = " logday >="+logdayStart + " and logday <="+logdayEnd+" and eventtime >="+timestampStart+" and eventtime <="+timestampEnd+" ";
			} else {
				// In single-timezone mode, the compact yyyyMMdd logday is the first parameter.
				selectParams.add(day.replaceAll("-", ""));
			}
			// Timezone is added before day here, because this join's SQL lists "b.timezone = ?"
			// before "b.createday < ?", which is the reverse of the sibling queries.
			selectParams.add(timezone);
			selectParams.add(day);
			// The subquery groups by user and time, so each distinct top-up time keeps its own
			// channel and summed amount. The outer query then sums those amounts per hour and
			// channel for users without an earlier creation record.
			selectSql = "select "+dayhour+", a.channelid, sum(totalcash) from "
					+"(select substring_index(group_concat(channelid order by "
					+min+"),',',1) as channelid ,userid, "+min+" as "+min+", sum(cashadd) as totalcash "
					+"from realtime_addcash where "+logdaytime+" group by userid, "+min+") a "
					+"left join totalusercreate b on a.userid = b.userid and b.timezone = ? and b.createday < ? "
					+"where b.userid is null group by hour,a.channelid ";
			
			mysqlSelectPS = getMysqlReadStatement(selectSql);
			for (int i = 0; i < selectParams.size(); i++) {
				mysqlSelectPS.setString(i + 1, selectParams.get(i));
			}
			rs = mysqlSelectPS.executeQuery();
			// The utility converts the summed rows into a map keyed by hour and channel id, with
			// Integer values that are stored as new_user_cashadd.
			Map<HourAndIdBean, Integer> map = RealTimeComputeUtil.getNewUserCashAddMapByHour(rs, day);
			mysqlInsertPS = getMysqlStatement("insert into "
					+ TABLE
					+ " (day,"
					+ "timezone,"
					+ "hour,"
					+ "serverid,"
					+ "channelid,"
					+ "platformid," + "new_user_cashadd) values (?,?,?,'0',?,'0',?)");

			// All of the day's channel rows for this timezone are deleted first, so a rerun
			// replaces them rather than adding duplicates.
			PreparedStatement mysqlDeletePS = mysqlInsertPS.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and timezone = ? and serverid = '0'" +" and platformid = '0' "+" and channelid != '0' ");
			try {
				mysqlDeletePS.setString(1, day);
				mysqlDeletePS.setString(2, timezone);
				mysqlDeletePS.executeUpdate();
			} finally {
				mysqlDeletePS.close();
			}
			Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
			for (Entry<HourAndIdBean, Integer> entry : map.entrySet()) {
				HourAndIdBean bean = entry.getKey();
				Integer new_user_cashadd = entry.getValue();
				mysqlInsertPS.setTimestamp(1, timestamp);
				mysqlInsertPS.setString(2, timezone);
				mysqlInsertPS.setInt(3, bean.getHour());
				mysqlInsertPS.setString(4, bean.getId());
				mysqlInsertPS.setInt(5, new_user_cashadd);
				mysqlInsertPS.addBatch();
			}
			mysqlInsertPS.executeBatch();
			mysqlInsertPS.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {

			closeAllConnection(mysqlSelectPS, mysqlInsertPS, rs);
		}

	}

	/**
	 * Runs only when there are exactly three arguments and DateUtil.getDay accepts the day;
	 * otherwise nothing is computed.
	 */
	public static void main(String[] args) throws Exception{
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			String day = args[0];
			String statementId = args[1];
			String timezone = args[2];
			new RealTimeNewUserCashAddByHour().selectAndInsertMysql(day, statementId, timezone);
		}
	}

}
