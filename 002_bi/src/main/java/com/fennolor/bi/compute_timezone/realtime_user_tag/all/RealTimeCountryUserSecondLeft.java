/*
 * Computes next-day retention per tag: it counts users created on the day before the given day in
 * the given timezone and, of those, the ones active on the given local day, then rewrites the rows
 * for that earlier day in realtime_user_second_left_tag. Two reads are folded by ComputeUtil into
 * one shared map, each map entry becomes an inserted row, and the delete and inserts go in one
 * batch before commit.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryUserSecondLeft extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_user_second_left_tag";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		new BigDecimal(timezone);// 时区按数值参与SQL计算
		TimeUtil tu = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement selectPs2 = null;
		PreparedStatement selectPs = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		String preDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		
		// The same previous day as preDay but with dashes, for the quoted createDay and day
		// comparisons; the written rows are dated this day, not the given one.
		String fewDaysAgoString = DateUtil.getFewDaysAgoString(day, -1);
		try {
			// 按标签计算昨日新增用户
			String selectNumOfCreate = "select tagvalue, count(distinct userid) from tagtotalusercreate where timezone = "+timezone+" and createDay = '"+fewDaysAgoString+"' and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
			selectPs2 = getMysqlReadStatement(selectNumOfCreate);
			rs2 = selectPs2.executeQuery();
			Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
			ComputeUtil.computeLeftUserCreateNum(rs2, map);
			
			// 按标签计算昨日新增用户在当天的登录数
			String selectNumOfLogin = "select c.tagvalue,count(distinct a.userid)"
					+ " from(select distinct a.userid from totalusercreate a"//a 昨日新注册的
					+ " left join totalusercreate b on a.userid=b.userid and b.createday<'"+fewDaysAgoString+"' and b.timezone="+timezone 
					+ " where a.createday='"+fewDaysAgoString+"' and a.timezone=" + timezone
					+ " and b.userid is null)a"
					+ " left join realtime_activeuser b on a.userid=b.userid"
					+ " left join realtime_tag c on a.userid=c.userid"
					+ " where b.logday >= " + preDay + " and b.logday <= " + tomorrow +" and b.eventtime >= " + dayStartTime + "  and b.eventtime <= " + dayEndTime+ " and b.userid is not null and c.userid is not null group by c.tagvalue";
			selectPs = getMysqlReadStatement(selectNumOfLogin);
			rs = selectPs.executeQuery();
			ComputeUtil.computeLeftLoginUserNum(rs, map);
			// 写入MySQL
			ps = getMysqlStatement("insert into " + TABLE + " (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate)"
					+ " values (?," + timezone + ",?,?,?,?,?,?,?)");
			// 每天的数据进行重写
			String deleteSql = "delete from " + TABLE + " where day = '" + fewDaysAgoString
					+ "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
			// With an empty map only this delete runs, clearing the previous day's rows for this
			// timezone.
			ps.addBatch(deleteSql);
			
			Timestamp dayTS = new Timestamp(DateUtil.getDay(fewDaysAgoString).getTime());
			
			// HashMap order is unspecified, so rows are batched in no fixed order; the rate comes
			// precomputed from getDayLeft.
			for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
				UserDayLeftBean secondLeftBean = entry.getValue();
				ps.setTimestamp(1, dayTS);
				ps.setString(2, "0");
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setString(5, secondLeftBean.getId());
				ps.setInt(6, secondLeftBean.getUserCreateNum());
				ps.setInt(7, secondLeftBean.getLoginUserNum());
				ps.setFloat(8, secondLeftBean.getDayLeft());
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(ps, selectPs2, selectPs, rs2, rs);
		}
		
	}

	/**
	 * Runs only with exactly three arguments whose first DateUtil.getDay accepts; otherwise it
	 * returns silently.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length == 3) {
			if(DateUtil.getDay(args[0]) != null) {
				new RealTimeCountryUserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}		
	}

}
