/*
 * Counts, per platform, the devices created on a cohort day and how many of them are active on the
 * run date, and stores the result in device_six_left. selectAndInsertMysql reads both counts from
 * the big-data statement, merges them per platform through ComputeUtil, and replaces the cohort
 * day's platform rows with one batch of a delete followed by inserts. main checks the three
 * arguments and delegates to selectAndInsertMysql.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceSixLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateString, String dbId, String timeZone) throws Exception {
    	
		LOGGER.info("start, day={}, statementId={}, timezone={}", dateString, dbId, timeZone);
		
    	// The value is thrown away; the constructor only serves to throw NumberFormatException for
    	// a non-numeric timeZone before it reaches any SQL text.
    	new BigDecimal(timeZone);
    	TimeUtil timeUtil= new TimeUtil();
    	PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        
        // Offset -5 yields the cohort day; the inserted day column holds it rather than
        // dateString.
        String queryDateString = DateUtil.getFewDaysAgoString(dateString, -5);
        // Exits before any statement is opened when isOpenedDate rejects the cohort day, leaving
        // the table untouched.
        if(!DateUtil.isOpenedDate(queryDateString)) {
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }

        try{
        	statement = getBigDataStatement(dbId);
        	// Counts each device once per nonzero platform among rows with serverid 0 and channel
        	// '0', e.g. 800 devices on platform 1.
        	resultSet1 = statement.executeQuery("select platform,count(distinct deviceid) from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0' group by platform");
    		Map<String,UserDayLeftBean> userDayLeft = new HashMap<String,UserDayLeftBean>();
    		ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeft);
    		// The join keeps only cohort devices that also appear in dayuseractive on dateString,
    		// e.g. 120 of those 800; platforms with none of them return no row.
    		resultSet2 = statement.executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct deviceid from dayuseractive where dt = '"+dateString+"' and timezone="+timeZone+") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform");
    		ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeft);
    		// Placeholders, in order: cohort timestamp, platform id, created count, returning
    		// count and getDayLeft.
    		preparedStatement = getMysqlStatement("insert into device_six_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_six_left) values (?,"+ timeZone + ",?,?,?,?)");
    		// Runs first in the batch, clearing this timezone's platform rows for the cohort day
    		// so a rerun does not stack rows.
    		preparedStatement.addBatch("delete from device_six_left where day = '"+queryDateString+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+ timeZone +"");
    		Timestamp day = new Timestamp(DateUtil.getDay(queryDateString).getTime());
    		// HashMap iteration gives no fixed platform order; with an empty map the batch holds
    		// only the delete.
    		for(Entry<String, UserDayLeftBean> entry: userDayLeft.entrySet()) {
    			UserDayLeftBean userDayLeftBean = entry.getValue();
    			preparedStatement.setTimestamp(1, day);
    			preparedStatement.setString(2, userDayLeftBean.getId());
    			preparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
    			preparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
    			preparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
    			preparedStatement.addBatch();
    		}
    		preparedStatement.executeBatch();
    		preparedStatement.getConnection().commit();
    		    		
       		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
       		
        }finally{
        	// Closes everything even when a query throws, possibly with some handles still null.
        	closeAllConnection(preparedStatement, statement, resultSet1,resultSet2);
        }
           		
	}
    
    /**
     * Needs exactly date, database id and timezone; any other count, or a date that
     * DateUtil.getDay returns null for, ends silently.
     */
    public static void main(String[] args) throws Exception {
    	
    	if(args.length !=3)
    	{
    		return ;
    	}
    	
    	String dateString = args[0];
    	if(DateUtil.getDay(dateString) == null) {
    		return;
    	}
    	
    	new DeviceSixLeft().selectAndInsertMysql(args[0], args[1], args[2]);   
    }
}
