/*
 * Counts, per hour of the given local day and per tag, the tagged users active that day who have
 * no totalusercreate row dated before it in the given timezone, and rewrites that day's rows in
 * realtime_new_user_tag_by_hour. The grouped read is turned into result objects by
 * RealTimeComputeUtil.getByHour, then one batch of a delete plus one insert per object runs,
 * followed by commit.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新增用户数(分时)(按国家)
 *
 */
public class RealTimeCountryNewUserByHour extends SQLBase {
	
	 private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	private static final String TABLE = "realtime_new_user_tag_by_hour";

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		new BigDecimal(timezone);// 时区按数值参与SQL计算
		TimeUtil tu = new TimeUtil();
		PreparedStatement ps = null;
		PreparedStatement selectPs = null;
		ResultSet rs = null;
		// Dashes are stripped because logday is compared as a bare number, unlike the quoted
		// createday; this span is a coarse filter and the eventtime bounds cut the exact local
		// day.
		String lastDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
		String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
		long dayStartTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
		long dayEndTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
		try {
			// 事件时间按时区换算成小时,按用户去重后统计当天之前未创建过的用户
			String selectNewLogin = "select substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+ timezone +"-8)*60) minute),1,13) as hour"
					+ ", a.tagvalue,count(distinct a.userid)"
					+ " from (select min(a.logtime) logtime,b.tagvalue,a.userid,min(a.eventtime) eventtime"
					+ " from realtime_activeuser a force index(activeuser_logday_index) "
					+ " left join realtime_tag b on a.userid=b.userid"
					+ " left join totalusercreate c on a.userid=c.userid and c.createday <'"+day+"' and c.timezone = "+timezone+" "
					+ " where a.logday >="+lastDay+" and a.logday <="+tomorrow
					+ " and a.eventtime >="+dayStartTime+" and a.eventtime <="+dayEndTime
					+ " and b.userid is not null and c.userid is null group by a.userid)a group by hour,a.tagvalue";
			selectPs = getMysqlReadStatement(selectNewLogin);
			rs = selectPs.executeQuery();
			List<UserResultObj> resultObjs = RealTimeComputeUtil.getByHour(rs, day);
			ps = getMysqlStatement("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user)"
					+ " values (?," + timezone + ",?,?,?,?,?,?)");// 写入MySQL
			String deleteSql = "delete from "+TABLE+" where day = '" + day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'";// 每天的数据进行重写
			// Runs first in the batch, so hour rows that no longer appear are removed on a rerun;
			// an empty result leaves only this delete.
			ps.addBatch(deleteSql);
			Timestamp dayTS = new Timestamp(DateUtil.getDay(day).getTime());
			for(UserResultObj obj : resultObjs) {
				Integer hour = obj.getHour();
				String tagvalue = obj.getTagvalue();
				Integer newUserNum = obj.getRes();
				ps.setTimestamp(1, dayTS);
				ps.setInt(2, hour);
				ps.setString(3, "0");
				ps.setString(4, "0");
				ps.setString(5, "0");
				ps.setString(6, tagvalue);
				ps.setInt(7, newUserNum);
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", tu.getTimeAndReset());
		} finally {
			closeAllConnection(selectPs, ps, rs);
		}
		
	}

	/**
	 * Does nothing unless there are exactly three arguments and DateUtil.getDay accepts the first.
	 */
	public static void main(String[] args) throws Exception{
		if(args.length == 3) {
			if(DateUtil.getDay(args[0]) != null) {
				new RealTimeCountryNewUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
	

}
