/*
 * Finds, for each platform, how many devices created on a cohort day are active again on the run
 * date, and saves those counts in device_third_left and realtime_mac_third_left.
 * selectAndInsertMysql runs a creation count and a returning count on the big-data statement,
 * merges them per platform through ComputeUtil, and fills one batch per MySQL table. Each batch
 * starts with a delete of the cohort day's platform rows for the timezone, then one insert per
 * platform. main validates the arguments and calls selectAndInsertMysql.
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

public class DeviceThirdLeft  extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * timeZone is spliced unquoted into every statement, dateString is the activity day and dbId
     * picks the big-data statement.
     */
    @Override
    public void selectAndInsertMysql(String dateString, String dbId, String timeZone) throws Exception {
		
    	LOGGER.info("start, day={}, statementId={}, timezone={}", dateString, dbId, timeZone);
		
    	// Nothing keeps the result; the constructor makes a non-numeric timeZone fail with
    	// NumberFormatException before any SQL is built.
    	new BigDecimal(timeZone);
    	TimeUtil timeUtil= new TimeUtil();
    	PreparedStatement preparedStatement = null;
    	PreparedStatement realPreparedStatement = null;
        Statement statement = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        
        // Offset -2 gives the cohort day, and both tables are keyed by it rather than by
        // dateString.
        String queryDateString = DateUtil.getFewDaysAgoString(dateString, -2);
        // Stops before opening any connection, so a cohort day that isOpenedDate rejects causes no
        // writes at all.
        if(!DateUtil.isOpenedDate(queryDateString)) {
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }

        try{
        	statement = getBigDataStatement(dbId);
        	// Counts devices once per nonzero platform among rows whose serverid is 0 and channel
        	// '0', e.g. 500 devices on platform 3.
        	resultSet1 = statement.executeQuery("select platform,count(distinct deviceid) from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0' group by platform");
    		Map<String,UserDayLeftBean> userDayLeft = new HashMap<String,UserDayLeftBean>();
    		ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeft);    		
    		// Left join plus "b.deviceid is not null" keeps only cohort devices active on
    		// dateString, e.g. 210 of the 500; a platform with none produces no row here.
    		resultSet2 = statement.executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct deviceid from dayuseractive where dt = '"+dateString+"' and timezone="+timeZone+") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform");
    		ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeft);
    		// Placeholders in order: cohort timestamp, platform id, created count, returning count
    		// and getDayLeft.
    		preparedStatement = getMysqlStatement("insert into device_third_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_third_left) values (?,"+ timeZone + ",?,?,?,?)");
    		// Queued first, so the cohort day's platform rows for this timezone are removed before
    		// the new inserts in the same batch.
    		preparedStatement.addBatch("delete from device_third_left where day = '"+queryDateString+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+ timeZone +"");
    		
    		realPreparedStatement = getMysqlStatement("insert into realtime_mac_third_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left) values (?,"+ timeZone + ",'0','0',?,?,?,?)");
    		realPreparedStatement.addBatch("delete from realtime_mac_third_left where day = '"+queryDateString+"' and timezone = "+timeZone+" and serverid = '0' and channelid = '0' and platformid != '0'");
    		
    		Timestamp day = new Timestamp(DateUtil.getDay(queryDateString).getTime());
    		// Each entry feeds both batches with the same five values; HashMap order means no
    		// fixed platform order.
    		for(Entry<String, UserDayLeftBean> entry: userDayLeft.entrySet()) {
    			UserDayLeftBean userDayLeftBean = entry.getValue();
    			preparedStatement.setTimestamp(1, day);
    			preparedStatement.setString(2, userDayLeftBean.getId());
    			preparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
    			preparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
    			preparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
    			preparedStatement.addBatch();
    			
    			realPreparedStatement.setTimestamp(1, day);
    			realPreparedStatement.setString(2, userDayLeftBean.getId());
    			realPreparedStatement.setInt(3, userDayLeftBean.getUserCreateNum());
    			realPreparedStatement.setInt(4, userDayLeftBean.getLoginUserNum());
    			realPreparedStatement.setFloat(5, userDayLeftBean.getDayLeft());
    			realPreparedStatement.addBatch();
    		}
    		
    		preparedStatement.executeBatch();
    		preparedStatement.getConnection().commit();
    		
    		// device_third_left is already committed at this point, so if this batch fails only
    		// the realtime table keeps its old rows.
    		realPreparedStatement.executeBatch();
    		realPreparedStatement.getConnection().commit();
    	
       		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
       		
        }finally{
        	// Executes even when a query throws, with some handles possibly still null.
        	closeAllConnection(preparedStatement,realPreparedStatement, statement, resultSet1,resultSet2);
        }
           		
	}
    
    /**
     * Expects exactly date, database id and timezone; otherwise, or when DateUtil.getDay returns
     * null for the date, it returns without doing anything.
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
    	
    	new DeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);   
    }
}
