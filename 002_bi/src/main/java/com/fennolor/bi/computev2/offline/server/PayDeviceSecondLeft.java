/*
 * Counts, per server, the devices that paid the day before day and were active again on day, and
 * writes these counts with the bean's day-left value to paydevice_second_left under that earlier
 * date. Two big-data queries feed ComputeUtil, which fills one shared map of UserDayLeftBean from
 * their per-server counts. The map is then written as one batch after the date's old rows are
 * deleted. When computeWithRealdeviceid is set, device ids are first replaced by their mapped real
 * id.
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

public class PayDeviceSecondLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	/**
	 * Spliced into the table and column names of the insert and delete.
	 */
	private final static String direction = "second";

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		final TimeUtil util = new TimeUtil();
		PreparedStatement pstmt = null;
		Statement stmt = null;
		ResultSet rs = null;
		ResultSet rsLogin = null;
		// compDate is the payment day, one day before day; the job returns before opening any
		// statement when compDate is before the open date.
		String compDate = DateUtil.getFewDaysAgoString(day, -1);
		if (!DateUtil.isOpenedDate(compDate)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			String timecon=null;
			String timecon_t=null;
            // The dt range runs from the day before compDate through day, and eventtime limits
            // rows to compDate's span in the timezone.
            if(is_multi_timezone.equals("true")){
            	String starday=DateUtil.getFewDaysAgoString(compDate, -1);
            	long createtime=TimeUtil.strToTimestamp(compDate+" 00:00:00",timezone);
            	long eventtime=TimeUtil.strToTimestamp(compDate+" 23:59:59",timezone);
            	timecon=" dt >= '"+starday+"' and dt <= '"+day+"' and eventtime >= "+createtime+" and eventtime <= "+eventtime+" ";
            }else{
                timecon=" dt = '" + compDate + "' ";
            }
			stmt = getBigDataStatement(statementId);
			/* device */
			String deviceSql = "select serverid,count(distinct deviceid) from addcash where " + timecon + " group by serverid";
			if(computeWithRealdeviceid){
				// A left join to realdeviceid swaps in realdeviceid where a mapping exists and
				// keeps the raw deviceid otherwise.
				deviceSql="select a.serverid, count(distinct ifnull(b.realdeviceid, a.deviceid)) from (select * from addcash where "+timecon+")a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid group by a.serverid";
			}
			rs = stmt.executeQuery(deviceSql);
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			// Both ComputeUtil calls write into the same map, which the insert loop reads
			// afterwards.
			ComputeUtil.computeLeftUserCreateNum(rs, map);
			// Devices that paid on compDate and appear in dayuseractive on day for the same server
			// and timezone; rows with serverid 0 are excluded.
			String deviceLogin="select a.serverid,count(distinct a.deviceid) from" +
			" (select distinct serverid,deviceid from addcash where "+timecon+") as a" +
			" inner join " +
			"(select distinct serverid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and serverid != 0 ) b" +
			" on a.deviceid = b.deviceid and a.serverid = b.serverid" +
			" group by a.serverid";
			if(computeWithRealdeviceid) {
				// In real-id mode the mapped ids are what get matched against
				// dayuseractive.deviceid.
				timecon_t="select distinct a.serverid, ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash where "+timecon+")a left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid";
				deviceLogin="select a.serverid, count(distinct a.deviceid) from ("+timecon_t+")a inner join " +
						"(select distinct serverid,deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and serverid != 0) b " +
						"on a.deviceid = b.deviceid and a.serverid = b.serverid group by a.serverid";
			}
			rsLogin = stmt.executeQuery(deviceLogin);
			ComputeUtil.computeLeftLoginUserNum(rsLogin, map);
			pstmt = getMysqlStatement("insert into paydevice_" + direction + "_left (day,timezone,serverid,paydevice,leftdevice,paydevice_" + direction + "_left) values (?," + timezone + ",?,?,?,?)");
			// Deletes only this timezone's per-server rows for compDate with platform and channel
			// '0', queued ahead of the inserts in the same batch.
			pstmt.addBatch("delete from paydevice_" + direction + "_left where day = '" + compDate + "' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");
			Set<Entry<String, UserDayLeftBean>> entries = map.entrySet();
			// Every row is stamped with compDate, not the run day.
			java.sql.Timestamp ts = new java.sql.Timestamp(DateUtil.getDay(compDate).getTime());
			for (Iterator<Entry<String, UserDayLeftBean>> it = entries.iterator(); it.hasNext();) {
				Entry<String, UserDayLeftBean> entry = it.next();
				UserDayLeftBean bean = entry.getValue();
				// Parameters in order: compDate, the bean's id as serverid, paying devices,
				// devices still active, day-left value.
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
		PayDeviceSecondLeft job = new PayDeviceSecondLeft();
		job.selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
