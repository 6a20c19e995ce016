/*
 * Works out, per platform, how many payers recorded in payuser on a cohort day are active on the
 * run date, saving the cohort count, the active count and getDayLeft in firstpay_user_60day_left.
 * selectAndInsertMysql runs both counts on the big-data statement, merges them per platform
 * through ComputeUtil, and sends one batch that deletes the cohort day's platform rows before
 * inserting the new ones. main checks its arguments and calls selectAndInsertMysql.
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

public class FirstPayUser60DayLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dateString, String dbId, String timeZone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", dateString, dbId, timeZone);
		
    	// Nothing uses the value; a timeZone that is not a number throws NumberFormatException
    	// here, before it is concatenated into SQL.
    	new BigDecimal(timeZone);
    	TimeUtil timeUtil= new TimeUtil();
    	PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;
        
        // Offset -59 gives the cohort day, stored as the day column in place of dateString.
        String queryDateString = DateUtil.getFewDaysAgoString(dateString, -59);
        // Leaves before any connection is made when isOpenedDate rejects the cohort day.
        if(!DateUtil.isOpenedDate(queryDateString)) {
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }

        try{
        	statement = getBigDataStatement(dbId);
        	// Grouped over nonzero platforms with serverid 0 and channel '0'; the order by is lost
        	// once the counts land in a HashMap.
        	resultSet1 = statement.executeQuery("select platform,count(distinct userid) from payuser where dt= '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0' group by platform order by platform");
    		Map<String,UserDayLeftBean> userDayLeft = new HashMap<String,UserDayLeftBean>();
    		ComputeUtil.computeLeftUserCreateNum(resultSet1, userDayLeft);    		
    		// Keeps cohort payers that also appear in dayuseractive on dateString on any nonzero
    		// platform, e.g. 90 of 400 payers on platform 1; platforms with none give no row.
    		resultSet2 = statement.executeQuery("select a.platform,count(distinct a.userid) from (select distinct platform,userid from payuser where dt= '"+queryDateString+"' and timezone="+timeZone+" and platform != 0 and serverid = 0 and channel = '0') as a left join (select distinct userid from dayuseractive where dt = '"+dateString+"' and timezone="+timeZone+" and platform != 0) b on a.userid = b.userid where b.userid is not null group by a.platform");
    		ComputeUtil.computeLeftLoginUserNum(resultSet2, userDayLeft);
    		// Column order: cohort timestamp, platform id, beforenum as cohort count, afternum as
    		// active count, leftnum from getDayLeft.
    		preparedStatement = getMysqlStatement("insert into firstpay_user_60day_left (day,timezone,platformid,beforenum,afternum,leftnum) values (?,"+ timeZone + ",?,?,?,?)");
    		// Placed first in the batch, so this timezone's platform rows for the cohort day are
    		// cleared before reinserting.
    		preparedStatement.addBatch("delete from firstpay_user_60day_left where day = '"+queryDateString+"' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+ timeZone +"");
    		Timestamp day = new Timestamp(DateUtil.getDay(queryDateString).getTime());
    		// One insert per map entry in HashMap order; an empty map leaves just the delete.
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
        	// Runs whether or not a query failed, possibly with null handles.
        	closeAllConnection(preparedStatement, statement, resultSet1,resultSet2);
        }
           		
		
	}

    /**
     * Accepts only exactly three arguments and a date that DateUtil.getDay can parse, and
     * otherwise returns quietly.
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
    	
    	new FirstPayUser60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);   	
    }
}
