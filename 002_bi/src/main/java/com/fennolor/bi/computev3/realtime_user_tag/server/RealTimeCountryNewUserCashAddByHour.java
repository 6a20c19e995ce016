/*
 * Sums, per hour of the day, server and tag, the positive cashadd amounts paid by that day's new
 * tagged users. It writes those sums into realtime_new_user_cashadd_tag_by_hour in place of any
 * earlier ones. New users are those active on the day with a realtime_tag row and with no
 * totalusercreate record before the day in the given timezone. The grouped result goes through
 * RealTimeComputeUtil.getByHourById. The method then deletes the per-server rows for the day and
 * batch-inserts the list before one commit.
 */
package com.fennolor.bi.computev3.realtime_user_tag.server;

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

public class RealTimeCountryNewUserCashAddByHour extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_cashadd_tag_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		//从mysql取数据
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Throws before any SQL is built when day is not an ISO date or timezone is not numeric.
		checkDayAndTimezone(day, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement  preparedStatement2 = null;
		PreparedStatement  read_statement = null;
		ResultSet select_result = null;
		try {
			String sql_date = "";
			String hourSelect = "";
			String sql_date2 = "";
			
			
			if(is_multi_timezone.equals("true")){
				
				String yesterday= DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrow= DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long begintime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				// The hour is taken from the payment's eventtime shifted by (timezone-8) hours and
				// cut to "yyyy-MM-dd HH"; timezone 10 adds 120 minutes.
				hourSelect = " substring(date_add(FROM_UNIXTIME(ac.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour ";
				sql_date = " a.logday >="+yesterday +" and a.logday <="+tomorrow +" and a.eventtime >="+begintime+" and a.eventtime <="+ endtime+" ";
				// Same window as sql_date, applied to the payment alias ac so that payments are
				// bounded independently of activity.
				sql_date2 = " ac.logday >="+yesterday +" and ac.logday <="+tomorrow +" and ac.eventtime >="+begintime+" and ac.eventtime <="+ endtime+" ";
			}else{
				String newDay = day.replaceAll("-", "");
				hourSelect = " substring(ac.logtime,1,13) as hour ";
				sql_date = " a.logday = "+newDay+" ";
				sql_date2 = " ac.logday = "+newDay+" ";
			}

			// Only payments with cashadd above zero are summed. Because uc is a distinct list, a
			// user with several activity rows does not have their payments counted more than once
			// for the same tag.
			String sql_select = "select " + hourSelect + ",ac.serverid,uc.tagvalue,sum(ac.cashadd) from realtime_addcash as ac, " +
					"(select distinct a.userid,a.serverid,b.tagvalue from realtime_activeuser a " + "force index(activeuser_logday_index)" + "  left join realtime_tag b on a.userid=b.userid " +
					"left join totalusercreate c on a.userid=c.userid and a.serverid=c.serverid and c.createday <'"+day+"' and c.timezone = "+timezone+"  where " +
					sql_date+" and b.userid is not null and c.userid is null) as uc " +
					"where ac.cashadd > 0 and ac.userid = uc.userid and ac.serverid = uc.serverid and "+sql_date2+" group by hour,ac.serverid,uc.tagvalue";
			
			read_statement = getMysqlReadStatement(sql_select);
			select_result = read_statement.executeQuery();
			
			// Converts the grouped rows into entries carrying hour, server id, tag and result,
			// which the loop below binds.
			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(select_result, day);
			
			// Clears only per-server rows of this day and timezone; rows with serverid '0' stay.
			String sql_delete = "delete from "+ TABLE +" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'";
			String sql_insert ="insert into "+ TABLE +" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user_cashadd) values (?,"+timezone+",?,?,'0','0',?,?)";
			preparedStatement2 = getMysqlStatement(sql_insert);
			// The delete runs before the batch because the insert has no duplicate-key clause;
			// both share this connection and the one commit below.
			preparedStatement2.execute(sql_delete);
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
	
	public static void main(String args[]) throws Exception{
		
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RealTimeCountryNewUserCashAddByHour().selectAndInsertMysql(args[0],args[1],args[2]);
	}
	
}
