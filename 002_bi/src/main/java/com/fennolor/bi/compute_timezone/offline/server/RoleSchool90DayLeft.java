/*
 * Produces the 90-day retention figures for one report day and timezone, per server and
 * occupation, in role_school_90day_left. It counts distinct roles created in the cohort's local
 * day, then counts cohort roles found in the report day's dayroleactive rows. Both results are
 * folded into nested maps keyed by server and then occupation. Each created pair becomes one
 * inserted row with its rate, after a delete of the cohort day's rows, and the whole batch is
 * committed at once.
 */
package com.fennolor.bi.compute_timezone.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 角色创建某天90日后留存
 * 
 */
public class RoleSchool90DayLeft extends SQLBase{
	private final static Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Set to 89, one below the 90 days named in the class comment.
	 */
	private int beforeDay = 89;
    
	@Override
    public void selectAndInsertMysql(String day, String queue, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, queue, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        Statement bigDataStmt = null;
        ResultSet rolecreateResult = null;
        ResultSet dayroleactiveTimeZoneResult = null;
        // The cohort day is both the day whose creations are counted and the key written to and
        // deleted from MySQL.
        String specialDayStr = DateUtil.getFewDaysAgoString(day, -beforeDay);
        String beginDayString = DateUtil.getFewDaysAgoString(day, - beforeDay-1);
		// The dt range is one day wider on each side than the cohort day because dt and the
		// timezone's local day need not line up; eventtime between startTime and endTime keeps
		// only the local day.
		String endDayString = DateUtil.getFewDaysAgoString(day, - beforeDay+1);
		long startTime = TimeUtil.strToTimestamp(specialDayStr + " 00:00:00", timezone);
		long endTime = TimeUtil.strToTimestamp(specialDayStr + " 23:59:59", timezone);
		
		// 是否时间在上线之后
		if (!DateUtil.isOpenedDate(specialDayStr))
		{
			LOGGER.info("earlier than open date, exit!");
			return;
		}
        
        // Returning before this try when the cohort day precedes the open date means no connection
        // is opened for it.
        try {
            bigDataStmt = getBigDataStatement(queue);
            rolecreateResult = bigDataStmt
            		.executeQuery("select serverid, occupation, count(distinct roleid) from rolecreate "
                    + "where dt >= '"+beginDayString+"' and dt <= '"+endDayString+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" group by serverid, occupation");
            
            Map<String, Map<Integer, Integer>> createRoleMap = new HashMap<String, Map<Integer, Integer>>();
			
			// The group by makes each server and occupation pair arrive once, so one count is
			// stored per occupation.
			while(rolecreateResult.next()){
				String serverId = rolecreateResult.getString(1);
				Map<Integer, Integer> map = createRoleMap.get(serverId);
				if(map == null){
					map = new HashMap<Integer, Integer>();
					createRoleMap.put(serverId, map);
				}
				map.put(rolecreateResult.getInt(2), rolecreateResult.getInt(3));
			}
			
			// Report-day actives in the given timezone are joined to cohort creations, and the
			// occupation not-null filter keeps only roles that were created on the cohort day.
			dayroleactiveTimeZoneResult =  bigDataStmt
					.executeQuery("select c.serverid, c.occupation, count(c.roleid) from "
							+ " (select distinct roleid from dayroleactive where dt = '"
							+ day
							+ "' and timezone = "
							+ timezone
							+ ") as b left join "
							// 角色创建
							+ " (select distinct serverid,roleid,occupation from rolecreate where "
							+ "dt >= '"+beginDayString+"' and dt <= '"+endDayString+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+") as c "
							+ " on b.roleid = c.roleid  where c.occupation is not null group by c.serverid, c.occupation");
			
			
			Map<String, Map<Integer, Integer>> activeRoleMap = new HashMap<String, Map<Integer, Integer>>();
			
			while(dayroleactiveTimeZoneResult.next()){
				String serverId = dayroleactiveTimeZoneResult.getString(1);
				Map<Integer, Integer> map = activeRoleMap.get(serverId);
				if(map == null){
					map = new HashMap<Integer, Integer>();
					activeRoleMap.put(serverId, map);
				}
				map.put(dayroleactiveTimeZoneResult.getInt(2), dayroleactiveTimeZoneResult.getInt(3));
			}
			
        	
        	pstmt = getMysqlStatement("insert into role_school_90day_left (day,timezone,serverid,school,rolecreate,roleactive,leftrate) values (?," + timezone + ",?,?,?,?,?)");
        	// Queued ahead of the inserts so that rerunning the same cohort day and timezone
        	// replaces its rows.
        	pstmt.addBatch("delete from role_school_90day_left where "
					+ "day = '"+specialDayStr+"' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0' ");
        	Timestamp timestampTime = new Timestamp(DateUtil.getDay(specialDayStr).getTime());
			
        	for(Entry<String, Map<Integer, Integer>> entry : createRoleMap.entrySet()){
        		String serverId = entry.getKey();
				for(Entry<Integer, Integer> entry_occupation : entry.getValue().entrySet()){
					int occupation = entry_occupation.getKey();
					int createNum = entry_occupation.getValue();
					int activeNum = 0;
					// Pairs with no match in the active counts are written with 0 active roles.
					if(activeRoleMap.get(serverId) != null && activeRoleMap.get(serverId).get(occupation) != null){
						activeNum = activeRoleMap.get(serverId).get(occupation);
					}
					pstmt.setTimestamp(1, timestampTime);
					pstmt.setString(2, serverId);
					pstmt.setInt(3, occupation);
					pstmt.setInt(4, createNum);
					pstmt.setInt(5, activeNum);
					// For example, 5 active out of 20 created gives 0.25, which ComputeUtil then
					// rounds; without the zero check, double division would give NaN or Infinity.
					pstmt.setFloat(6, createNum == 0 ? 0 : ComputeUtil.retainFourDecimal((float) (activeNum * 1.0 / createNum)));
					pstmt.addBatch();
				}
        	}
			
            // The delete runs before the inserts within the batch, and the commit makes them take
            // effect together.
            pstmt.executeBatch();
			pstmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both statements and both result sets on every exit from the try.
            closeAllConnection(pstmt, bigDataStmt, rolecreateResult, dayroleactiveTimeZoneResult);
        }
    }

    /**
     * args[0]:日期 yyyy-MM-dd
     * 
     * args[1]:Statement的queue，用来分队列连接数据源
     * 
     * args[2]:0-23常规时间
     * 
     * @param args args
     * @throws Exception Exception
     */
    public static void main(String[] args) throws Exception
    {
        // An argument count other than three, or a date that DateUtil.getDay cannot read, ends the
        // run without output.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        
        RoleSchool90DayLeft fs = new RoleSchool90DayLeft();
        fs.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
