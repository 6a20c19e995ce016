/*
 * Counts, per channel, the login events and distinct logging-in users for one day and timezone
 * from userlogin, and writes them with their ratio to da_logintimes after deleting that day's
 * channel rows. Filters for removed users and for multi-timezone days are built first as SQL
 * fragments. A single grouped query then feeds a batched insert that is committed at the end.
 */
package com.fennolor.bi.computev3.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.NumberUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登陆次数分布
 */
public class DaLoginTimes extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String sDay, String statementId, String tzOffset) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", sDay, statementId, tzOffset);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stm = null;
        Statement bigDtatStm = null;
        ResultSet result = null;
        try {
        	String join_sql="";
        	String userid_sql="";
        	// Anti-join on remove_userid_kudu (usertype 1) when remove_userid is "true"; otherwise
        	// both fragments are empty.
        	if (remove_userid !=null && remove_userid.equals("true")) {
        		join_sql=" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 " ;
        		userid_sql = " and c.userid is null ";
			}
            String logintime_sql;
    		// Reads the dt partitions one day either side, then limits eventtime to sDay 00:00:00
    		// through 23:59:59 in tzOffset, so events of the local day are found whichever dt
    		// holds them.
    		if(is_multi_timezone.equals("true")) {
    			String pre_day =DateUtil.getFewDaysAgoString(sDay, -1);
    			String followng_day =DateUtil.getFewDaysAgoString(sDay, 1);
    			long zero = TimeUtil.strToTimestamp(sDay + " 00:00:00", tzOffset);
    			long now_0 = TimeUtil.strToTimestamp(sDay + " 23:59:59", tzOffset);
    			logintime_sql = " a.dt >= '"+pre_day+"' and a.dt <= '"+followng_day+"' and a.eventtime >= "+zero+" and a.eventtime <= "+now_0+" ";
    		}else{
    			logintime_sql = " a.dt = '"+sDay+"' ";
    		}	
            bigDtatStm = getBigDataStatement(statementId);
            result = bigDtatStm.executeQuery("select a.channel, count(a.userid), count(distinct a.userid) from userlogin a "+join_sql+" where "+logintime_sql+userid_sql+" group by a.channel");
            stm = getMysqlStatement("insert into da_logintimes (day,timezone,serverid,channelid,platformid,totaltimes,usernums,averagetimes) values (?,"+tzOffset+",0,?,0,?,?,?)");
            // Queued ahead of the inserts so a rerun replaces the day's nonzero-channel rows for
            // this timezone; it runs even when the query returns no rows.
            stm.addBatch("delete from da_logintimes where day = '" + sDay + "' and serverid = 0 and channelid != 0 and platformid = 0 and timezone="+tzOffset+"");
            Timestamp time = new Timestamp(DateUtil.getDay(sDay).getTime());
            while (result.next()) {
                stm.setTimestamp(1, time);
                stm.setInt(2, result.getInt(1));
                stm.setLong(3, result.getLong(2));
                stm.setInt(4, result.getInt(3));
                // Average logins per user: the total, passed through
                // NumberUtil.doubleKeepTwoNumber, divided by distinct users, e.g. 45 logins from
                // 10 users gives 4.5.
                stm.setDouble(5, NumberUtil.doubleKeepTwoNumber(result.getLong(2)*1.0)/result.getInt(3));
                stm.addBatch();
            }
            stm.executeBatch();
            stm.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stm, bigDtatStm, result);
        }
    }
    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay turns into
     * a date.
     */
    public static void main(String[] args) throws Exception {
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
        	new DaLoginTimes().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
