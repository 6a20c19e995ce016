/*
 * Counts, per hour, server and tag, the distinct new users who made a payment with cashadd above
 * zero on the given day and timezone, and rewrites realtime_new_user_addcash_user_tag_by_hour with
 * the result. The SELECT first finds the day's new tagged users. These come either from active
 * users with no earlier creation record on that server, or, when the hourly flag is "true", from
 * totalusercreate_server. It then joins their payments by user and server.
 * RealTimeComputeUtil.getByHourById turns the rows into objects. The method deletes the day's
 * server-level rows, inserts the objects as one batch and commits.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryNewUserAddCashUserByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_addcash_user_tag_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		//从mysql取数据
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Validates the day format and a numeric timezone before either value is concatenated into
		// SQL.
		checkDayAndTimezone(day, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement  preparedStatement2 = null;
		PreparedStatement  read_statement = null;
		ResultSet select_result = null;
		try {
			String sql_date = "";
			String sql_date2 = "";
			String sql_select = "";
			String timecolumn = "";
			// Two date filters are built because the active-user table (alias a) and the payment
			// table (alias ac) are each limited to the same local day. In multi-timezone mode that
			// means the neighbouring log days plus eventtime bounds.
			if(is_multi_timezone.equals("true")){
				
				String yesterday= DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrow= DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long begintime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// The hour label is the first 13 characters, yyyy-MM-dd HH, of the payment time
				// after shifting it by (timezone-8) hours. For timezone 9, an event the database
				// renders at 23:30 becomes 00:30 of the next calendar date.
				timecolumn = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour ";
				sql_date = " a.logday >="+yesterday +" and a.logday <="+tomorrow +" and a.eventtime >="+begintime+" and a.eventtime <="+ endtime+" ";
				sql_date2 = " ac.logday >="+yesterday +" and ac.logday <="+tomorrow +" and ac.eventtime >="+begintime+" and ac.eventtime <="+ endtime+" ";
			}else{
				String newDay =day.replaceAll("-", "");
				// Without multiple timezones, the hour is read straight from the payment's
				// logtime.
				timecolumn = " substring(ac.logtime,1,13) as hour ";
				sql_date = " a.logday = "+newDay+" ";
				sql_date2 = " ac.logday = "+newDay+" ";
			}
			// Subquery uc keeps users that have a tag (b.userid is not null) and no creation
			// record on that server dated before the day. distinct leaves one row per user, server
			// and tag, so count(distinct ac.userid) counts payers, not payments.
			sql_select = "select " + timecolumn + ",ac.serverid,uc.tagvalue,count(distinct ac.userid) from realtime_addcash as ac," +
					" (select distinct a.userid,a.serverid,b.tagvalue from realtime_activeuser a " +
					"left join realtime_tag b on a.userid=b.userid left join totalusercreate c on a.userid=c.userid and a.serverid=c.serverid and c.createday <'"+day+"' and c.timezone = "+timezone+"  where " +
					sql_date+" and b.userid is not null and c.userid is null) as uc " +
					"where ac.cashadd > 0 and ac.userid = uc.userid and ac.serverid = uc.serverid and "+sql_date2+" group by hour,ac.serverid,uc.tagvalue";

			if("true".equals(realtime_compute_byHour)){
				// Counts payers among users created this day; like the default query, cashadd >
				// 0 is required and the server of the payment must match.
				sql_select = "select substring(uc.logtime,1,13) as hour, uc.serverid, uc.tagvalue, count(distinct ac.userid) from realtime_addcash as ac, "
						+ "(select distinct serverid, userid, tagvalue, logtime from totalusercreate_server "
						+ "where createday = '"+day+"' and timezone = "+timezone + " "
						+ "and tagvalue != '') as uc where ac.cashadd > 0 and ac.userid = uc.userid and ac.serverid = uc.serverid and "
						+ sql_date2 + " group by hour, uc.serverid, uc.tagvalue";
			}
			
			read_statement = getMysqlReadStatement(sql_select);
			select_result = read_statement.executeQuery();
			
			// The hour, id, tag and count of each object are read back by the insert loop below.
			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(select_result, day);
			
			// Only rows for this day and timezone with channel and platform '0' and a non-'0'
			// server are removed, so other rows in the table stay. The delete runs before the
			// batch, so a rerun replaces the day's figures.
			String sql_delete = "delete from "+ TABLE +" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0' ";
			String sql_insert ="insert into "+ TABLE +" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_addcash_user) values (?,"+timezone+",?,?,'0','0',?,?)";
			preparedStatement2 = getMysqlStatement(sql_insert);
			preparedStatement2.execute(sql_delete);
			// Midnight of the requested day is stored in the day column of every inserted row.
			Timestamp da = new Timestamp(DateUtil.getDay(day).getTime());
			for (UserResultObj obj:list) {
				Integer hour = obj.getHour();
				String id = obj.getId();
				String tagvalue = obj.getTagvalue();
				Integer res = obj.getRes();
				preparedStatement2.setTimestamp(1,da);
				preparedStatement2.setInt(2, hour);
				preparedStatement2.setString(3, id);
				preparedStatement2.setString(4, tagvalue);
				preparedStatement2.setInt(5, res);
				preparedStatement2.addBatch();
			}
			
			preparedStatement2.executeBatch();
			preparedStatement2.getConnection().commit();
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			}
		} finally {
			// 关闭Statement
			closeAllConnection(read_statement, preparedStatement2, select_result);
		}
	}

	
	private static void checkDayAndTimezone(String day, String timezone) {
		// day 须为 yyyy-MM-dd 格式，timezone 须为数值
		LocalDate.parse(day);
		new BigDecimal(timezone);
	}

	/**
	 * Exits silently unless there are exactly three arguments and the first one parses as a day.
	 */
	public static void main(String args[]) throws Exception{
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RealTimeCountryNewUserAddCashUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
	}
}
