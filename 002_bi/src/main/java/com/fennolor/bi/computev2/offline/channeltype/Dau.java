/*
 * Fills dau_kudu for one end day and timezone: for every start day in the 60-day window ending at
 * that day, it stores the distinct active users and devices per tag value from that start day
 * through the end day. Rows for the end day are deleted first. One upsert then runs for each of
 * four channel-type filters. Optional anti-joins drop users or devices listed in the removal
 * tables.
 */
package com.fennolor.bi.computev2.offline.channeltype;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按渠道类型统计近60天内每个起始日到统计日的去重活跃用户数(dau)和设备数(dad)
 */
public class Dau extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementid, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}" ,day, statementid, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement sk = null;
        ResultSet rs = null;
        try {
        	String join1 = "";
        	String join2 = "";
        	String where1 = "";
        	String where2 = "";
        	
        	// The left join plus "is null" filter keeps only devices absent from
        	// remove_deviceid_kudu (devicetype 1, since mOpenDate); it is enabled whenever
        	// adid_deviceid_num is set.
        	if (adid_deviceid_num != null){
        		join1  = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
            	where1 = " where c.deviceid is null ";
        	}
        	
        	// Same anti-join for user ids, enabled only when remove_userid is exactly "true".
        	if (remove_userid != null && remove_userid.equals("true")){
        		join2  = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
            	where2 = " where c.userid is null ";
        	}
        	
        	// The big-data statement always uses id "3"; the statementid argument is only logged.
        	sk = getBigDataStatement("3");
            // Clearing the end day first means a rerun leaves no stale start-day rows.
            sk.execute("delete from dau_kudu where endday = '" + day + "' and timezone=" + timezone);
        	// 59 days back, so the window from startDay to day spans 60 days inclusive.
        	String startDay = DateUtil.getFewDaysAgoString(day, -59);
        	
        	// Key "0" applies no channel filter, "1" covers numeric channels above 10000 or '203',
        	// "2" covers '202', and "3" covers every other channel.
        	HashMap<String, String> channelType = new HashMap<String, String>();
        	channelType.put("0", "");
        	channelType.put("1", " and (cast(channel as int) > 10000 or channel = '203') ");
        	channelType.put("2", " and channel = '202' ");
        	channelType.put("3", " and !(cast(channel as int) > 10000 or channel = '203' or channel = '202') ");
        	for (Map.Entry<String, String> entry : channelType.entrySet()){
        		String ct = entry.getKey();
        		String sqlWhere = entry.getValue();
        		
        		// seqTable turns row numbers 0 to 59 into the dates startDay+seq, drawing them
        		// from up to 60 dayuseractive rows in the window. Joining on a.dt >= b.dt pairs
        		// each activity row with every start date not later than it, so grouping by b.dt
        		// counts distinct ids active from b.dt through day. With b.dt = day this is that
        		// day's DAU; with b.dt = startDay it is the 60-day distinct count. A full join
        		// merges the user and device counts, and nvl fills 0 when one side is missing.
        		String sql = "with seqTable as ( " 
        						+ " select to_date(date_add('" + startDay+"', seq)) as dt from " 
        						+ "(select seq from ( " 
        						+ "select ((row_number() over(order by 1)) -1) as seq from dayuseractive " 
        						+ "where dt >= '" + startDay + "' and dt <= '" + day + "' and timezone = " + timezone + " limit 60)a " 
        						+ "where seq >=0 and seq <= datediff('" + day + "', '" + startDay + "'))a) " 
        						+ "upsert into dau_kudu (endday, startday,timezone, serverid, channelid, platformid, tagvalue, dau, dad) " 
        						+ "select '" + day + "', coalesce(a.dt, b.dt), " + timezone + ", '0', '" + ct + "', '0', coalesce(a.tagvalue, b.tagvalue), nvl(num1, 0), nvl(num2, 0) from (" 
        						+ "select b.dt, a.tagvalue, count(distinct a.userid) as num1 from (" 
        						+ "select a.* from ( " 
        						+ "select distinct dt, tagvalue, userid from dayuseractive " 
        						+ "where dt >= '" + startDay + "' and dt <= '" + day + "' and timezone = " + timezone
        						+ sqlWhere + ")a" + join2 + where2 + ")a " 
        						+ "inner join (select * from seqTable)b on a.dt >= b.dt group by b.dt, a.tagvalue)a " 
        						+ "full join (" 
        						+ "select b.dt, a.tagvalue, count(distinct a.deviceid) as num2 from ( " 
        						+ "select a.* from ( " 
        						+ "select distinct dt, tagvalue, deviceid from dayuseractive " 
        						+ "where dt >= '" + startDay + "' and dt <= '" + day + "' and timezone = " + timezone 
        						+ sqlWhere + ")a" + join1 + where1 + ")a " 
        						+ "inner join (select * from seqTable)b on a.dt >= b.dt group by b.dt, a.tagvalue)b " 
        						+ "on a.dt = b.dt and a.tagvalue  =b.tagvalue";
        		sk.execute(sql);
        	}
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }catch (Exception e) {
            throw e;
        }finally{
            closeAllConnection(null, sk, rs);
        }
        
    }
    
    public static void main(String[] args) throws Exception {
        // Expects day, statement id and timezone; a wrong argument count or an unparseable day
        // ends silently.
        if(args.length != 3) return;
        if(DateUtil.getDay(args[0]) == null) return; 
        new Dau().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
