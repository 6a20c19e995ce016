/*
 * Counts new tagged users per local hour, platform and tag value for one day, and rewrites that
 * day's platform rows in realtime_new_user_tag_by_hour. Each user is placed in the hour of their
 * first activity. The read query groups by platform and user first, and
 * RealTimeComputeUtil.getByHourById maps the rows into hourly objects. One batch holding a delete
 * plus the inserts is then committed.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 标签
 * 新增用户按小时计算   登陆 即为新增
 */
public class RealTimeCountryNewUserByHour extends SQLBase{

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		
		TimeUtil timeUtil = new TimeUtil();
    	PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
	
        ResultSet rs2 = null;
		
		// The logday bounds reach one day on each side of day, and the eventtime bounds make the
		// exact local-day cut.
		String startDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String endDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long start = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
		long end = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
		  //按小时新增
			pstmt = this.getMysqlReadStatement("select substring(date_add(FROM_UNIXTIME(a.eventtime), interval (("+timezone+"-8)*60) minute),1,13) "
					+ "as hour,a.platform, a.tagvalue, count(distinct a.userid) "
					+ "from (select min(a.logtime) logtime,b.tagvalue,a.userid,a.platform,min(a.eventtime) eventtime "
				+ "from realtime_activeuser a force index(activeuser_logday_index)  left join realtime_tag b on a.userid=b.userid "
				+ "left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"' and c.timezone = "+timezone+"  "
				+ "where a.logday >="+startDay+" and a.logday <= "+endDay+" and a.eventtime >="+start+" and a.eventtime <="+end+" "
					+ " and b.userid is not null and c.userid is null "
				+ "group by a.platform,a.userid)a group by hour, a.platform, a.tagvalue");
			// The inner query takes min(eventtime) per platform and user, so someone active at
			// 09:10 and 15:40 counts once, in hour 09. Users without a realtime_tag row are
			// dropped, as are users with a totalusercreate record before day in this timezone. The
			// hour string is the shifted time cut to yyyy-MM-dd HH.
			rs2 = pstmt.executeQuery();
			List<UserResultObj> result = RealTimeComputeUtil.getByHourById(rs2, day);
			
			
			pstmt2 = this.getMysqlStatement("insert into "+TABLE
					+ " (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user)"
					+ " values (?,"+timezone+",?,'0','0',?,?,?)");
			// The delete is queued first, so re-running for the same day and timezone replaces the
			// platform-level rows instead of adding to them.
			pstmt2.addBatch("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid != '0' and serverid = '0'");
			Timestamp ds=new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj u : result) {
				Integer hour = u.getHour();
				String id = u.getId();
				String tagvalue = u.getTagvalue();
				Integer res = u.getRes();
				pstmt2.setTimestamp(1, ds);
				pstmt2.setInt(2, hour);
				pstmt2.setString(3, id);
				pstmt2.setString(4, tagvalue);
				pstmt2.setInt(5, res);
				pstmt2.addBatch();
			}
			pstmt2.executeBatch();
            pstmt2.getConnection().commit();
           
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		
		} finally {
			// The statements and the result set are closed even on failure.
			this.closeAllConnection(pstmt,pstmt2,rs2);
		}
	}
	public static void main(String[] args) throws Exception {
		if (args.length == 3) {
			String day = args[0];
			if (DateUtil.getDay(day) != null) {
				RealTimeCountryNewUserByHour obj = new RealTimeCountryNewUserByHour();
				obj.selectAndInsertMysql(day, args[1], args[2]);
			}
		}
	}
}
