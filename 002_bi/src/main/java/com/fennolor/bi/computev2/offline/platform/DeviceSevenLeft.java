/*
 * Counts, per platform, how many devices created on an earlier cohort day show up as active on the
 * run date, and stores those counts in device_seven_left and realtime_mac_seven_left.
 * selectAndInsertMysql runs two grouped queries on the big-data statement and merges both counts
 * into one map keyed by platform through ComputeUtil. It then writes that map to both MySQL
 * tables, queuing a delete for the cohort day's platform rows ahead of the inserts. main only
 * checks its arguments before handing them to selectAndInsertMysql.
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

public class DeviceSevenLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * dateString is the activity day, dbId selects the big-data statement and timeZone is spliced
     * as a bare number into every query and insert.
     */
    @Override
    public void selectAndInsertMysql(String dateString, String dbId, String timeZone) throws Exception {
    	
		LOGGER.info("start, day={}, statementId={}, timezone={}", dateString, dbId, timeZone);
		
    	// The result is discarded; its only effect is that a non-numeric timeZone throws
    	// NumberFormatException before any query runs.
    	new BigDecimal(timeZone);
    	TimeUtil timeUtil= new TimeUtil();
    	PreparedStatement preparedStatement = null;
    	PreparedStatement realPreparedStatement = null;
        Statement statement = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        
        // Offset -6 gives the cohort day; both tables store rows under this cohort day, not under
        // dateString.
        String queryDateString = DateUtil.getFewDaysAgoString(dateString, -6);
        // Returns before any connection is opened, so nothing is deleted or written for a cohort
        // day that isOpenedDate rejects.
        if(!DateUtil.isOpenedDate(queryDateString)) {
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }
        
        try{
        	statement = getBigDataStatement(dbId);
        	// Keeps only rows with a nonzero platform, serverid 0 and channel '0', counting each
        	// device once per platform, e.g. 1000 devices created on platform 2.
        	resultSet1 = statement.executeQuery("select platform,count(distinct deviceid) from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0' group by platform");
    		Map<String,UserDayLeftBean> userDayLeft = new HashMap<String,UserDayLeftBean>();
    		ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeft);  			
    		// The left join followed by "b.deviceid is not null" keeps only cohort devices also
    		// found in dayuseractive on dateString, e.g. 230 of those 1000. A platform with no
    		// returning device has no row here.
    		resultSet2 = statement.executeQuery("select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct deviceid from dayuseractive where dt = '"+dateString+"' and timezone="+timeZone+") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform");
    		ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeft);
    		// The five placeholders are, in order, the cohort timestamp, platform id, created
    		// count, returning count and getDayLeft.
    		preparedStatement = getMysqlStatement("insert into device_seven_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_seven_left) values (?,"+ timeZone + ",?,?,?,?)");       	
    		// Queued before any insert, so the stale cohort rows for this timezone go first within
    		// the same batch.
    		preparedStatement.addBatch("delete from device_seven_left where day = '"+queryDateString+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+ timeZone +"");
    		
    		realPreparedStatement = getMysqlStatement("insert into realtime_mac_seven_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_seven_left) values (?,"+ timeZone + ",'0','0',?,?,?,?)");
    		realPreparedStatement.addBatch("delete from realtime_mac_seven_left where day = '"+queryDateString+"' and timezone = "+timeZone+" and serverid = '0' and channelid = '0' and platformid != '0'");
    		
    		Timestamp day = new Timestamp(DateUtil.getDay(queryDateString).getTime());
    		// The map is a HashMap, so rows are inserted in no fixed platform order; an empty map
    		// leaves only the delete in each batch.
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
    		
    		// The first table is committed before this batch runs, so a failure here leaves
    		// device_seven_left updated and realtime_mac_seven_left not.
    		realPreparedStatement.executeBatch();
    		realPreparedStatement.getConnection().commit();
    		    		
    		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    		
        }finally{
        	// Runs even when a query throws, when some of these handles may still be null.
        	closeAllConnection(preparedStatement,realPreparedStatement, statement, resultSet1,resultSet2);
        }
           		
	}
    
    /**
     * Expects exactly date, database id and timezone, and exits silently on any other count or
     * when DateUtil.getDay returns null for the date.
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
    	
    	new DeviceSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);   
    }
}
