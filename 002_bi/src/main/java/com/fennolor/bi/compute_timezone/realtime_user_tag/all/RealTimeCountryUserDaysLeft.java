/*
 * Computes, for each creation day 1 to 29 days before the given day, how many users created then
 * (per tag, from tagtotalusercreate rows with platform and serverid 0 and channel '0') were active
 * on the given local day, and rewrites those rows in realtime_user_days_left. Creation days are
 * queried in groups of four; every group's rows join one batch that begins with a single delete
 * and is executed and committed once at the end.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
* 
* 前1-29天各天新增用户在当天的留存(按国家)
*/
public class RealTimeCountryUserDaysLeft extends SQLBase{
	
	private static final int SeqNum = 3;
	private static final int days = 24;
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_days_left";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		new BigDecimal(timezone);// 时区按数值参与SQL计算
		TimeUtil tu = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement selectPs = null;
		ResultSet rs = null;
		String endDay2 = day.replaceAll("-", "");
		String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			ps = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left)"
					+ " values (?," + timezone + ",?,?,?,?,?,?,?,?)");// 写入MySQL
			String deleteSql = "delete from "+TABLE+" where day = '" + day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'";// 每天的数据进行重写
			ps.addBatch(deleteSql);
			// ceil(24/3) gives 8 iterations; before1 runs 1, 5, 9, ..., 29 and before2 is
			// before1+3 capped at 29, so the last group covers day-29 alone.
			int seq = (int)Math.ceil(days*1.0/SeqNum);//共8组,每组4天
			for(int i=0;i<seq;i++) {
				int before1 = 1+i*4;
				int before2 = before1+3;
				if(before1>29) {
					continue;
				}
				if(before2>29) {
					before2 = 29;
				}
				// beforeDay is the newer bound and before2Day the older; both keep their dashes
				// because createday is compared as a quoted date string. For i=0 the range is
				// day-4 to day-1.
				String beforeDay = DateUtil.getFewDaysAgoString(day, -before1);
				String before2Day = DateUtil.getFewDaysAgoString(day, -before2);
				// The left join keeps creation days and tags with no user active on the given day,
				// and ifnull turns their missing count into 0.
				String selectSql = "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0) from ("
						+ "select createday, tagvalue, count(distinct userid) as newuser from tagtotalusercreate where createday>='"+before2Day+"' and createday<='"+beforeDay+"' and timezone="+timezone+" and platform = 0 and serverid = 0 and channel = '0' group by createday, tagvalue)a"
						+ " left join(select a.mindt, a.tagvalue, count(distinct a.userid) leftuser from ("
						+ "select distinct createday as mindt,userid,tagvalue from tagtotalusercreate where createday>='"+before2Day+"' and createday<='"+beforeDay+"' and timezone="+timezone+" and serverid=0 and channel='0' and platform=0) a"
						+ " inner join (select distinct userid from realtime_activeuser where logday >= "+fewDaysAgoString+" and logday <= "+tomorrow+" and eventtime >= "+dayStartTime+" and eventtime <= "+dayEndTime+") b"
							+ " on a.userid=b.userid"
							+ " group by a.mindt, a.tagvalue)b"
							+ " on a.createday = b.mindt and a.tagvalue= b.tagvalue";
				// Closes the previous group's result set and statement before they are reassigned,
				// so only one read is open at a time.
				closeAllConnection(rs, selectPs);
				selectPs = getMysqlReadStatement(selectSql);
				rs = selectPs.executeQuery();
				Timestamp dayTS = new Timestamp(DateUtil.getDay(day).getTime());
				while (rs.next()) {
					Integer createTodayUserNum = rs.getInt(3);
					Integer createLoginUserNum = rs.getInt(4);
					ps.setTimestamp(1, dayTS);
					ps.setString(2, "0");
					ps.setString(3, "0");
					ps.setString(4, "0");
					ps.setString(5, rs.getString(1));
					ps.setString(6, rs.getString(2));
					ps.setInt(7, createTodayUserNum);
					ps.setInt(8, createLoginUserNum);
					// The rate is active over created as floats, passed through
					// ComputeUtil.retainFourDecimal; 30 of 120 gives 0.25.
					ps.setFloat(9, ComputeUtil.retainFourDecimal(createLoginUserNum.floatValue()/createTodayUserNum.floatValue()));
					ps.addBatch();
				}
			}
			
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(ps, selectPs, rs);
		}
		
	}
	
	/**
	 * Does nothing unless there are exactly three arguments and the first is accepted by
	 * DateUtil.getDay.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length == 3) {
			if(DateUtil.getDay(args[0]) != null) {
				new RealTimeCountryUserDaysLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}	
	}

}
