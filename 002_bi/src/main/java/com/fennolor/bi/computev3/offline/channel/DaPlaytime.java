/*
 * Sums play time and counts distinct users per tag value and channel for one day and timezone from
 * userlogout. It writes these, with the per-user average, to da_playtime after deleting that day's
 * channel rows. Optional SQL fragments for removed users, multi-timezone days and country tags are
 * assembled first. A single grouped query then feeds a batched insert that is committed at the
 * end.
 */
package com.fennolor.bi.computev3.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 游戏时长分布
 */
public class DaPlaytime extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String sDay, String statementId, String tzOffset) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", sDay, statementId, tzOffset);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stm = null;
        Statement stm2 = null;
        ResultSet result = null;
        try {
        	String join_sql="";
        	String userid_sql="";
        	if (remove_userid !=null && remove_userid.equals("true")) {
        		join_sql=" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 " ;
        		userid_sql = " and c.userid is null ";
			}
    		String logout_sql;
    		// Reads dt from the day before to the day after, and keeps only eventtime within
    		// sDay's 00:00:00 to 23:59:59 in tzOffset.
    		if(is_multi_timezone.equals("true")) {
    			String pre_day =DateUtil.getFewDaysAgoString(sDay, -1);
    			String followng_day =DateUtil.getFewDaysAgoString(sDay, 1);
    			long zero = TimeUtil.strToTimestamp(sDay + " 00:00:00", tzOffset);
    			long now_0 = TimeUtil.strToTimestamp(sDay + " 23:59:59", tzOffset);
    			logout_sql = " a.dt >= '"+pre_day+"' and a.dt <= '"+followng_day+"' and a.eventtime >= "+zero+" and a.eventtime <= "+now_0+" ";
    		}else{
    			logout_sql = " a.dt = '"+sDay+"' ";
    		}
    		String country = " 'nation' as tagvalue ";
    		String left_tag = "";
    		// With country tagging on, users are left-joined to tag rows from mOpenDate to sDay,
    		// and users without a tag are grouped as '未知'; otherwise every row carries the
    		// constant 'nation'.
    		if (ifornot_country.equals("true")) {
    			country = " ifnull(b.tagvalue, '未知') as tagvalue ";
    			left_tag = " left join (select id,tagvalue from tag where dt >= '"+mOpenDate+"' and dt <= '"+sDay+"') as b on a.userid = b.id ";
			}
            stm2 = getBigDataStatement(statementId);
            result =stm2.executeQuery("select "+country+",channel,sum(a.playtime),count(distinct a.userid) from userlogout a "+left_tag+join_sql+" where "+logout_sql+userid_sql+" group by tagvalue, a.channel");
            stm = getMysqlStatement("insert into da_playtime (day,timezone,tagvalue,serverid,channelid,platformid,sumplaytime,useridnum,da_playtime) values (?,"+tzOffset+",?,'0',?,'0',?,?,?)");
            // Runs first in the batch, so a rerun replaces the day's nonzero-channel rows for this
            // timezone, even when no new rows follow.
            stm.addBatch("delete from da_playtime where day = '" + sDay + "' and platformid = '0' and serverid = '0' and channelid != '0' and timezone="+tzOffset);
            Timestamp time = new Timestamp(DateUtil.getDay(sDay).getTime());
            while (result.next()) {
                stm.setTimestamp(1, time);
                stm.setString(2, result.getString(1));
                stm.setInt(3, result.getInt(2));
                stm.setLong(4, result.getLong(3));
                stm.setInt(5, result.getInt(4));
                // Integer division of total play time by users, e.g. 1000 over 3 users stores 333.
                stm.setLong(6, result.getLong(3) / result.getInt(4));
                stm.addBatch();
            }
            stm.executeBatch();
            stm.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stm, stm2, result);
        }
    }
    /**
     * Does nothing unless exactly three arguments are given and DateUtil.getDay returns a date for
     * the first.
     */
    public static void main(String[] args) throws Exception {
        if(args.length==3 && DateUtil.getDay(args[0])!=null){
        	new DaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
