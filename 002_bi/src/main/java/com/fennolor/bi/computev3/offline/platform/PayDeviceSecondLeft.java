/*
 * Counts, per platform, the distinct devices that paid on a cohort date (offset -1 from the given
 * day) and how many of them appear in dayuseractive on the given day, then rewrites that cohort
 * date's rows in paydevice_second_left. selectAndInsertMysql runs two big-data queries on one
 * Statement, ComputeUtil gathers both counts into one shared map, and a single MySQL batch deletes
 * the old rows before inserting the new ones.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PayDeviceSecondLeft extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// This BigDecimal rejects a non-numeric timezone with NumberFormatException before any
		// query runs; the value is later pasted straight into SQL text.
		new BigDecimal(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);
		TimeUtil time = new TimeUtil();
		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rsUser = null;
		ResultSet rsLogin = null;
		String daySecondDate = DateUtil.getFewDaysAgoString(day, -1);
		// A cohort date before the open date ends the run with nothing deleted or written.
		if(!DateUtil.isOpenedDate(daySecondDate)){
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			String dateCondition = "";
			// is_multi_timezone is inherited from SQLBase, and any value other than "true" uses
			// one dt partition. A local day in the given timezone can spill into neighbouring dt
			// partitions, so dt is widened from the day before the cohort date up to day, and
			// eventtime cuts exactly 00:00:00 to 23:59:59.
			if (is_multi_timezone.equals("true")){
				String date1 = DateUtil.getFewDaysAgoString(daySecondDate, -1);
				String date2 = day;
				long start = TimeUtil.strToTimestamp(daySecondDate+" 00:00:00", timezone);
				long end = TimeUtil.strToTimestamp(daySecondDate+" 23:59:59", timezone);
				dateCondition = " dt >= '" + date1 +"' and dt <= '"+ date2 +"' and eventtime >= " + start + " and eventtime <= " + end +" ";
			}else {
				dateCondition = " dt = '" + daySecondDate + "' ";
			}
			// Both queries share this Statement, so rsUser is consumed into plat2ulb before the
			// second executeQuery replaces it.
			st = getBigDataStatement(statementId);
			String sqlString = "select platform,count(distinct deviceid) from addcash where " + dateCondition + " group by platform ";
			rsUser = st.executeQuery(sqlString);
			Map<String,UserDayLeftBean> plat2ulb = new HashMap<String,UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(rsUser ,plat2ulb);
			// The join needs both deviceid and platform to match, so a device counts only on the
			// platform it paid on; activity is read for day alone, for this timezone, with
			// platform 0 left out.
			sqlString = "select a.platform, count(distinct a.deviceid) from (select distinct platform, deviceid from addcash where " + dateCondition +") as a " +
			"inner join (select distinct platform, deviceid from dayuseractive where dt = '" + day +"' and timezone="+ timezone +" and platform != 0) b on a.deviceid = b.deviceid and a.platform = b.platform group by a.platform";
			rsLogin = st.executeQuery(sqlString);
			ComputeUtil.computeLeftLoginUserNum(rsLogin ,plat2ulb);
			ps = getMysqlStatement("insert into paydevice_second_left (day,timezone,platformid,paydevice,leftdevice,paydevice_second_left) values (?,"+timezone+",?,?,?,?)");
			// The delete sits in the same batch ahead of the inserts, so a rerun replaces the
			// cohort date's rows instead of duplicating them; an empty map leaves only the delete.
			sqlString = "delete from paydevice_second_left where day = '" + daySecondDate  + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+ timezone +"";
			ps.addBatch(sqlString);
			java.sql.Timestamp sqlDate = new java.sql.Timestamp(DateUtil.getDay(daySecondDate).getTime());
			for(Map.Entry<String,UserDayLeftBean> en : plat2ulb.entrySet()){
				UserDayLeftBean ulb = en.getValue();
				ps.setTimestamp(1, sqlDate);
				// A non-numeric id throws NumberFormatException before executeBatch, so nothing is
				// written.
				ps.setInt(2, Integer.parseInt(ulb.getId()));
				ps.setInt(3, ulb.getUserCreateNum());
				ps.setInt(4, ulb.getLoginUserNum());
				ps.setFloat(5,ulb.getDayLeft());
				ps.addBatch();
			}
			ps.executeBatch();
			// Commit runs only after the whole batch succeeds; on any exception the finally block
			// still closes all four resources.
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
		} finally {
			closeAllConnection(ps, st, rsUser, rsLogin);
		}

	}
	
	public static void main(String[] args) throws Exception {
		// Anything other than three arguments with a date DateUtil.getDay can parse exits
		// silently.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null)
			new PayDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
