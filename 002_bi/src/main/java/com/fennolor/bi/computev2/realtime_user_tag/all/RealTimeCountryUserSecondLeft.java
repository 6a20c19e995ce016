/*
 * Computes next-day retention per tag: the users created on the day before the given day, using
 * all-server rows of tagtotalusercreate, and how many of them were active on the given day.
 * Creation counts are read first and active counts second, and both ComputeUtil calls receive the
 * same map of UserDayLeftBean. After that day's old all-server rows are deleted, each map entry
 * becomes one row in realtime_user_second_left_tag dated to the creation day, and a single commit
 * ends the run.
 */
package com.fennolor.bi.computev2.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserSecondLeft extends SQLBase{


	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_second_left_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
		TimeUtil time = new TimeUtil();
		PreparedStatement pstmtinsert = null;
		PreparedStatement pstmtselect = null;
		PreparedStatement pstmtselect2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		// day2 is one day before day. Output rows are keyed to this creation day, while activity
		// is measured on day itself.
		String day2 = DateUtil.getFewDaysAgoString(day, -1); 
		
		try {
			String sql = null;
			
			//转换timezone到北京时区
			String activeWhere = null;
			String logday = null;
			// In multi-timezone mode the activity filter on alias b is written into the SQL text,
			// which leaves the retention query with only two placeholders.
			if(is_multi_timezone.equals("true")) {
				String starttime = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-", "");
				String endtime = DateUtil.getFewDaysAgoString(day,1).replaceAll("-", "");
				long startTimeTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
				long endTimeTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
				activeWhere = " b.logday >=" + starttime + " and b.logday <=" + endtime + " and b.eventtime >=" + startTimeTimestamp + " and b.eventtime <=" + endTimeTimestamp + " ";
			}else {
				logday = day.replaceAll("-","");
				activeWhere = " b.logday = ? ";
			}
			
			//用户创建数据
			sql = "select tagvalue, count(distinct userid) from tagtotalusercreate where timezone = ? and createDay = ? and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";

			// This query binds timezone before createDay, the opposite order to the retention
			// query below.
			pstmtselect = this.getMysqlReadStatement(sql);
			pstmtselect.setString(1, timezone);
			pstmtselect.setString(2, day2);

			rs = pstmtselect.executeQuery();

			Map<String,UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();

			ComputeUtil.computeLeftUserCreateNum(rs,map);

			//次日用户留存
			sql="select a.tagvalue, count(distinct a.userid) from "
					+"(select distinct tagvalue, userid from tagtotalusercreate where createday=? and timezone=? and platform = 0 and serverid = 0 and channel = '0')a "
					+"inner join realtime_activeuser b on a.userid=b.userid "
					+"where "+activeWhere+" group by a.tagvalue";

			// Binds createday, then timezone, then logday only in single-timezone mode.
			pstmtselect2 = this.getMysqlReadStatement(sql);
			pstmtselect2.setString(1, day2);
			pstmtselect2.setString(2, timezone);
			if(logday != null) pstmtselect2.setString(3, logday);

			rs2 = pstmtselect2.executeQuery();

			// The insert loop later reads the creation count, login count and rate for each tag
			// from the beans in this shared map.
			ComputeUtil.computeLeftLoginUserNum(rs2,map);

			sql = "insert into " + TABLE +" (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,?,?,?,?,?,?,?)";

			pstmtinsert = this.getMysqlStatement(sql);

			sql = "delete from " + TABLE +" where day = ? and timezone = ? and serverid = '0' and channelid = '0' and platformid = '0'";
			try (PreparedStatement pstmtdelete = pstmtinsert.getConnection().prepareStatement(sql)) {
				// The delete filters on day2 rather than day, matching the timestamp written into
				// the new rows.
				pstmtdelete.setString(1, day2);
				pstmtdelete.setString(2, timezone);
				pstmtdelete.execute();
			}

			Timestamp dayTs = new Timestamp(DateUtil.getDay(day2).getTime());

			// Each map entry yields one row with "0" for server, channel and platform, the same
			// values the delete filters on.
			for(Map.Entry<String, UserDayLeftBean> entry:map.entrySet()){
				UserDayLeftBean bean = entry.getValue();
				pstmtinsert.setTimestamp(1, dayTs);
				pstmtinsert.setString(2, timezone);
				pstmtinsert.setString(3, "0");
				pstmtinsert.setString(4, "0");
				pstmtinsert.setString(5, "0");
				pstmtinsert.setString(6, bean.getId());
				pstmtinsert.setInt(7, bean.getUserCreateNum());
				pstmtinsert.setInt(8, bean.getLoginUserNum());
				pstmtinsert.setFloat(9, bean.getDayLeft());
				pstmtinsert.addBatch();
			}

			pstmtinsert.executeBatch();
			pstmtinsert.getConnection().commit();
			LOGGER.info("end, useTime={}", time.getTimeAndReset());

		}
		finally{
			closeAllConnection(pstmtinsert, pstmtselect, pstmtselect2, rs, rs2);
		}

	}

	/**
	 * Runs only with exactly three arguments and a parsable first date; otherwise it silently does
	 * nothing.
	 */
	public static void main(String[] args) throws Exception {

		if(args.length==3&&DateUtil.getDay(args[0])!=null){
			RealTimeCountryUserSecondLeft g = new RealTimeCountryUserSecondLeft();
			g.selectAndInsertMysql(args[0],args[1], args[2]);
		}

	}

}
