/*
 * Counts, per server, the devices that paid six days before day and are active on day, and writes
 * the counts and the bean's day-left value to paydevice_seven_left under the payment date. One
 * query counts paying devices and another counts those same devices found in dayuseractive on day;
 * ComputeUtil merges both into a shared map, which is written as one batch after the date's old
 * rows are deleted. computeWithRealdeviceid switches both queries to mapped real device ids.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 到达游戏付费设备的7日后仍活跃的设备数：
 * 每日计算。
 * day代表计算6天以前的数据。
 */
public class PayDeviceSevenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Spliced into the table and column names of the insert and delete.
	 */
	private final static String direction = "seven";

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		final TimeUtil util = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rsLogin = null;
		// Example: if day is the 7th of a month, compDate is the 1st, so day is the seventh day
		// counting the payment day as the first; the job returns early when compDate is before the
		// open date.
		String compDate = DateUtil.getFewDaysAgoString(day, -6);
		if (!DateUtil.isOpenedDate(compDate)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			String timecon=null;
			// dt runs from the day before compDate to the day after, and eventtime keeps only
			// compDate's span in the given timezone.
			if(is_multi_timezone.equals("true")){
                String starday=DateUtil.getFewDaysAgoString(compDate, -1);
            	String nextDay=DateUtil.getFewDaysAgoString(compDate, 1);
                long createtime=TimeUtil.strToTimestamp(compDate+" 00:00:00",timezone);
            	long eventtime=TimeUtil.strToTimestamp(compDate+" 23:59:59",timezone);
                timecon=" dt >= '"+starday+"' and dt <= '"+nextDay+"' and eventtime >= "+createtime+" and eventtime <= "+eventtime+" ";
            }else{
                timecon=" dt = '" + compDate + "' ";
            }
			stmt = getBigDataStatement(statementId);
			/* device */
			String deviceSql = "select serverid,count(distinct deviceid) from addcash where " + timecon + " group by serverid";
			if(computeWithRealdeviceid){
				// Real-id mode: realdeviceid replaces deviceid where a mapping exists and the raw
				// id is kept otherwise.
				deviceSql="select a.serverid, count(distinct ifnull(b.realdeviceid, a.deviceid)) from (select * from addcash where "+timecon+")a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid group by a.serverid";
			}
			rs = stmt.executeQuery(deviceSql);
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			// Loads the paying counts into the map; the next call merges active counts into the
			// same map.
			ComputeUtil.computeLeftUserCreateNum(rs, map);
			// Paying devices of compDate that appear in dayuseractive on day on the same server
			// and timezone.
			String deviceLogin="select a.serverid,count(distinct a.deviceid) from"+
					" (select distinct serverid,deviceid from addcash where "+timecon+") as a" +
					" inner join " +
					"(select distinct serverid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and serverid != 0 ) b" +
					" on a.deviceid = b.deviceid and a.serverid = b.serverid" +
					" group by a.serverid";
			if(computeWithRealdeviceid) {
				// The mapped ids are the ones joined to dayuseractive.deviceid.
				String timecon_t="select distinct a.serverid, ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash where "+timecon+")a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid";
				deviceLogin="select a.serverid, count(distinct a.deviceid) from ("+timecon_t+")a inner join " +
						"(select distinct serverid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and serverid != 0) b " +
						"on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid";
			}
			
			rsLogin = stmt.executeQuery(deviceLogin);
			ComputeUtil.computeLeftLoginUserNum(rsLogin, map);
			pstmt = getMysqlStatement("insert into paydevice_" + direction + "_left (day,timezone,serverid,paydevice,leftdevice,paydevice_" + direction + "_left) values (?," + timezone + ",?,?,?,?)");
			// Queued first in the batch, so the date's per-server rows for this timezone are
			// cleared before the inserts run.
			pstmt.addBatch("delete from paydevice_" + direction + "_left where day = '" + compDate + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");
			Set<Entry<String, UserDayLeftBean>> entries = map.entrySet();
			// Every row gets compDate's timestamp, not the run day.
			java.sql.Timestamp ts = new java.sql.Timestamp(DateUtil.getDay(compDate).getTime());
			for (Iterator<Entry<String, UserDayLeftBean>> it = entries.iterator(); it.hasNext();) {
				Entry<String, UserDayLeftBean> entry = it.next();
				UserDayLeftBean bean = entry.getValue();
				// Parameters in order: compDate, the bean's id as serverid, paying devices, active
				// devices, day-left value.
				pstmt.setTimestamp(1, ts);
				pstmt.setString(2, bean.getId());
				pstmt.setInt(3, bean.getUserCreateNum());
				pstmt.setInt(4, bean.getLoginUserNum());
				pstmt.setFloat(5, bean.getDayLeft());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}", util.getTimeAndReset());
		} finally {
			closeAllConnection(pstmt, stmt, rs, rsLogin);
		}
	}

	public static void main(String[] args) throws Exception {
		// Returns silently unless it gets exactly three arguments and a day that DateUtil.getDay
		// can parse.
		if (args.length != 3)
			return;
		if (DateUtil.getDay(args[0]) == null)
			return;
		PayDeviceSevenLeft job = new PayDeviceSevenLeft();
		job.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
