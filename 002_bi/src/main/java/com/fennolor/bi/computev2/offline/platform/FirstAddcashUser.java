/*
 * Counts distinct paying users per tag value and platform on one day and writes the counts to
 * first_addcash_user and realtime_first_pay_user. selectAndInsertMysql builds its tag column and
 * optional join from the inherited ifornot_country and mOpenDate, runs one grouped query on the
 * big-data statement, and copies each result row into both MySQL batches. Each batch first deletes
 * that day's platform rows for the timezone. main checks the arguments and delegates.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirstAddcashUser extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dateString, String dbId, String timeZone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", dateString, dbId, timeZone);
		// The result is unused; a non-numeric timeZone throws NumberFormatException here, before
		// it is spliced into SQL.
		new BigDecimal(timeZone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement preparedStatement = null;
		PreparedStatement realTimePreparedStatement = null;
		Statement statement = null;
		ResultSet resultSet1 = null;
		
		String condition1 = "" ;
		String condition2 = "";
		
		// With "true", users are labelled by tag rows dated from mOpenDate through dateString, and
		// unmatched users fall back to '未知'. Any other value labels every row 'nation' and leaves
		// condition2 empty, so no join happens.
		if (ifornot_country.equals("true")){
			condition1 = " ifnull(b.tagvalue, '未知') as tagvalue ";
			condition2 = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '"+ dateString + "') as b on a.userid = b.id ";
		}else{
			condition1 = " 'nation' as tagvalue ";
		}
		
		try {
			statement = getBigDataStatement(dbId);
			// Result columns are tag value, platform and the distinct user count, limited to a
			// nonzero platform, serverid 0 and channel '0'.
			resultSet1 = statement.executeQuery(
					"select " + condition1 + ", platform, count(distinct userid) from payuser a " + condition2 +" where dt = '" + dateString + "' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0' group by tagvalue, platform");
			
			preparedStatement = getMysqlStatement(
					"insert into first_addcash_user (day,timezone,tagvalue,serverid,channelid,platformid,first_addcash_user) values (?,"+ timeZone + ",?,'0','0',?,?)");
			// Unlike the retention jobs, the row day is dateString itself, with no offset.
			preparedStatement.addBatch("delete from first_addcash_user where day = '" + dateString + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone=" + timeZone);
			
			realTimePreparedStatement = getMysqlStatement("insert into realtime_first_pay_user (day,timezone,tagvalue,serverid,channelid,platformid,first_pay_user) values (?,"+ timeZone + ",?,'0','0',?,?)");
			realTimePreparedStatement.addBatch("delete from realtime_first_pay_user where day = '" + dateString + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone="+timeZone);
			
			// A null from DateUtil.getDay would throw here, but main rejects such dates before
			// calling.
			Timestamp day = new Timestamp(DateUtil.getDay(dateString).getTime());
			// Result rows go straight into both batches in result order; an empty result leaves
			// only the deletes.
			while (resultSet1.next()) {
				preparedStatement.setTimestamp(1, day);				
				preparedStatement.setString(2, resultSet1.getString(1));
				preparedStatement.setString(3, resultSet1.getString(2));
				preparedStatement.setInt(4, resultSet1.getInt(3));
				preparedStatement.addBatch();
				
				realTimePreparedStatement.setTimestamp(1, day);
				realTimePreparedStatement.setString(2, resultSet1.getString(1));
				realTimePreparedStatement.setString(3, resultSet1.getString(2));
				realTimePreparedStatement.setInt(4, resultSet1.getInt(3));
				realTimePreparedStatement.addBatch();
			}
			
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();
			
			// first_addcash_user is committed before this batch runs, so a failure here leaves the
			// two tables out of step.
			realTimePreparedStatement.executeBatch();
			realTimePreparedStatement.getConnection().commit();
			    		
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			
		}finally {
			closeAllConnection(preparedStatement, realTimePreparedStatement, statement, resultSet1);
		}
	}

    public static void main(String[] args) throws Exception {
    	
    	if(args.length !=3)
    	{
    		return ;
    	}
    	
    	String dateString = args[0];
    	if(DateUtil.getDay(dateString) == null) {
    		return;
    	}
    	
    	new FirstAddcashUser().selectAndInsertMysql(args[0], args[1], args[2]);   	
    }
}
