/*
 * Builds the 360-day retention rows for one timezone by counting, per server, the accounts created
 * on a cohort date and those seen active on the given day, then writes them to user_360day_left.
 * The flow is: check the open date, run two big-data queries that ComputeUtil merges into a map
 * keyed by server id, then send one MySQL batch (delete first, inserts after) and commit.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class User360DayLeft extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String bigDataDataBase,
			String timezone) throws Exception  {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataDataBase, timezone);
		String insertSql = null;
		TimeUtil timeUtil = new TimeUtil();
		java.sql.Statement bigDataStatement = null;
		java.sql.PreparedStatement mysqlPreparedStatement = null;
		ResultSet userCreateResultSet = null;
		ResultSet loginResultSet = null;
		// DateUtil derives the cohort date from day with an offset of -359. Both queries, the
		// delete and the stored day all use it, while day itself only picks the activity
		// partition.
		String _360DayAgo = DateUtil.getFewDaysAgoString(day, -359);
		// check if the day is open day of the region
		if(!DateUtil.isOpenedDate(_360DayAgo)){
			// No resources exist yet at this point, so returning before the try leaves nothing
			// open.
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		try {
			// The timezone goes into the SQL text unquoted, so it is normalised through
			// BigDecimal: "+8" becomes "8", a null input fails on trim, and a non-number throws
			// NumberFormatException.
			timezone = new BigDecimal(timezone.trim()).toPlainString();
			bigDataStatement = getBigDataStatement(bigDataDataBase);
			// The result set is consumed by computeLeftUserCreateNum before the statement is
			// reused, because a second executeQuery on the same JDBC Statement closes this
			// ResultSet.
			userCreateResultSet = bigDataStatement.executeQuery("select serverid,count(distinct userid) from totalusercreate where dt = '"+ _360DayAgo +"' and timezone = "+ timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid");
			// map<serverid, UserDayLeftBean>
			Map<String, UserDayLeftBean> userLeftMap =  new HashMap<String, UserDayLeftBean>();
			// insert into map
			ComputeUtil.computeLeftUserCreateNum(userCreateResultSet, userLeftMap);
			// The subquery a is the same cohort as the first query. The join on both userid and
			// serverid counts a user only when they were active on day on the same server.
			loginResultSet = bigDataStatement.executeQuery("select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from totalusercreate where dt='"+_360DayAgo+"' and timezone="+ timezone +" and platform = 0 and serverid != 0 and channel = '0') as a left join (select distinct serverid,userid from dayuseractive where dt = '"+day+"' and timezone = "+ timezone+") b on a.userid = b.userid and a.serverid = b.serverid where b.userid is not null group by a.serverid");
			// update remain user num
			ComputeUtil.computeLeftLoginUserNum(loginResultSet, userLeftMap);
			// Only five values are bound because the timezone is literal. Binding it as well would
			// shift every index below.
			insertSql = "insert into user_360day_left (day,timezone,serverid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?)";
			mysqlPreparedStatement = getMysqlStatement(insertSql);
			// delete old data the repeat data, avoid duplicate insert
			mysqlPreparedStatement.addBatch("delete from user_360day_left where day = '"+_360DayAgo+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'");
            // The delete was added to the batch first, and JDBC runs batched commands in order, so
            // stale rows go before new ones. The timestamp is computed once for all rows.
            Timestamp date = new Timestamp(DateUtil.getDay(_360DayAgo).getTime());
			// HashMap order is unspecified, so rows are queued in no fixed server order.
			for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                mysqlPreparedStatement.setTimestamp(1, date);
                mysqlPreparedStatement.setString(2, userDayLeftBean.getId());
                mysqlPreparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
                mysqlPreparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
                mysqlPreparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
                mysqlPreparedStatement.addBatch();
            }
            mysqlPreparedStatement.executeBatch();
            // The commit comes only after the whole batch succeeds. Any failure propagates once
            // the finally block has closed the statements and result sets.
            mysqlPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally{
			closeAllConnection(mysqlPreparedStatement, bigDataStatement, userCreateResultSet, loginResultSet);
		}
	}
	
	/**
	 * 
	 * @param args args[0]-day, arg[1]-bigDataDataBase, arg[2]-timezone
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Anything other than three arguments with a date that DateUtil.getDay accepts makes main
		// do nothing.
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			new User360DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
