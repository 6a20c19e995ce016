/*
 * Counts, per hour, server and tag, the distinct users new on a server for the given day and
 * timezone, and rewrites realtime_new_user_tag_by_hour. The default query takes each new tagged
 * user's earliest activity time on each server and labels it with its hour. When the
 * realtime_compute_byHour flag is "true", it groups creation rows of totalusercreate_server
 * instead. The rows pass through RealTimeComputeUtil.getByHourById. The method then deletes the
 * day's server-level rows, inserts a batch and commits.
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

public class RealTimeCountryNewUserByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_user_tag_by_hour";
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		//从mysql取数据
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Fails fast on a non-ISO day or a non-numeric timezone, since both are concatenated into
		// the SQL.
		checkDayAndTimezone(day, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement  preparedStatement2 = null;
		PreparedStatement  read_statement = null;
		ResultSet select_result = null;
		try {
			String sql_part_read = "";
			String sql_part_read2 = "";
			// Optional anti-join: users in remove_userid with usertype 1 and a day on or after
			// mOpenDate match the join, and the appended condition keeps only unmatched rows.
			if(remove_userid != null && remove_userid.equals("true")){
				sql_part_read += " left join remove_userid e on a.userid = e.userid and e.day >= '"+mOpenDate + "' and e.usertype = 1 "; 
				sql_part_read2 += " and e.userid is null ";
			}
			
			String sql_date = "";
			String sql_select = "";
			String timecolumn = "";
			String hourSelect = "";
			
			// timecolumn names the raw column to minimise, and hourSelect formats the hour from
			// it. The two must agree, because the subquery aliases min(a.<column>) with that same
			// name.
			if(is_multi_timezone.equals("true")){
				String yesterday= DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
				String tomorrow= DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
				long begintime = TimeUtil.strToTimestamp(day+" 00:00:00", timezone);
				long endtime = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
				timecolumn = " eventtime ";
				// The hour is the first 13 characters of the eventtime after shifting it by
				// (timezone-8) hours, so timezone 8 leaves the time unchanged.
				hourSelect = " substring(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute),1,13) as hour ";
				sql_date = " a.logday >="+yesterday +" and a.logday <="+tomorrow +" and a.eventtime >="+begintime+" and a.eventtime <="+ endtime+" ";
			}else{
				String newDay = day.replaceAll("-", "");
				timecolumn = " logtime ";
				hourSelect = " substring(a.logtime,1,13) as hour ";
				sql_date = " a.logday = "+newDay+" ";
			}
			
            // The inner query groups by server and user and keeps min(time), so a user active at
            // 09:10 and again at 15:40 is counted once, in hour 09. The left join to
            // totalusercreate with c.userid is null keeps users with no earlier creation record on
            // that server. b.userid is not null keeps only tagged users.
            sql_select = "select " + hourSelect + ",a.serverid,a.tagvalue,count(distinct a.userid) from "
                    + "(select min(a." + timecolumn + ") " + timecolumn + ",b.tagvalue,a.userid,a.serverid from "
                    // 每个用户在每个服只取最早的时间
                    + "realtime_activeuser a " + "force index(activeuser_logday_index)"
                    + " left join realtime_tag b on a.userid=b.userid "
                    + "left join totalusercreate c on a.userid=c.userid "
                    + "and a.serverid=c.serverid and c.createday <'" + day
                    + "' and c.timezone = " + timezone + sql_part_read
                    + " where " + sql_date + sql_part_read2+" and b.userid is not null and c.userid is null group by a.serverid,a.userid"
                    + ")a group by hour,a.serverid,a.tagvalue";
                
            if("true".equals(realtime_compute_byHour)){
                // This path groups totalusercreate_server rows created on the day, drops empty
                // tags, and takes the hour from logtime.
                sql_select = "select substring(logtime,1,13) as hour, serverid, tagvalue, count(distinct userid) "
                        + "from totalusercreate_server where createday = '" + day 
                        + "' and timezone = " + timezone + " and tagvalue != ''"
                        + " group by hour, serverid, tagvalue";
            }
			read_statement = getMysqlReadStatement(sql_select);

			select_result = read_statement.executeQuery();
			
			List<UserResultObj> list = RealTimeComputeUtil.getByHourById(select_result, day);
			
			// Clears this day and timezone's rows that have channel and platform '0' and a server
			// other than '0' before inserting, so repeated runs do not stack counts.
			String sql_delete = "delete from "+ TABLE +" where day = '"+day+"' and timezone = "+timezone+" and channelid = '0' and platformid = '0' and serverid != '0'";
			String sql_insert ="insert into "+ TABLE +" (day,timezone,hour,serverid,channelid,platformid,tagvalue,new_user) values (?,"+timezone+",?,?,'0','0',?,?)";
			preparedStatement2 = getMysqlStatement(sql_insert);
			preparedStatement2.execute(sql_delete);
			// Every inserted row carries midnight of the requested day in its day column.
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
	 * Expects day, statement id and timezone, and returns without work on any other argument count
	 * or an unparseable day.
	 */
	public static void main(String args[]) throws Exception{
		if(args.length != 3 || DateUtil.getDay(args[0]) == null){
			return;
		}
		new RealTimeCountryNewUserByHour().selectAndInsertMysql(args[0], args[1], args[2]);
	}
	
}
