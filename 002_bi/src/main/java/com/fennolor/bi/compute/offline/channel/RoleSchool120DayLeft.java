/*
 * Computes a creation-cohort retention figure per channel and occupation, stored as school. It
 * counts roles created on a cohort day derived from dayTime, counts how many of them are active on
 * dayTime, and writes the ratio to role_school_120day_left under the cohort day. Both big-data
 * queries run on one Statement and are drained into nested maps keyed by channel, then occupation,
 * before the MySQL statement is opened. The maps are then matched in memory and written as one
 * batch behind a delete for the cohort day.
 */
package com.fennolor.bi.compute.offline.channel;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 学校角色创建数 && 学校主动启动数 && 学校剩余率
 */
public class RoleSchool120DayLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
    @SuppressWarnings("unchecked")
	@Override
    public void selectAndInsertMysql(String dayTime, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", dayTime, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlpStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResult = null;
        ResultSet roleCreate120DayResult = null;
        
        // DateUtil derives the cohort day from dayTime with offset -119. If isOpenedDate rejects
        // that day, the method logs and returns before any statement is opened, so nothing is
        // deleted or written.
        String day120 = DateUtil.getFewDaysAgoString(dayTime, -119);
		if (!DateUtil.isOpenedDate(day120)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
        
        try {
            bigDataStatement = getBigDataStatement(statementId);
            
        	//获取注册学校
            roleCreate120DayResult = bigDataStatement.executeQuery("select channel, occupation, count(distinct roleid) from rolecreate where dt='" + day120 + "' group by channel, occupation");
            // Maps channel, then occupation, to the distinct roles created on the cohort day. The
            // GROUP BY yields one row per channel and occupation pair.
            Map<String,Map<Integer,Integer>> createMap= new HashMap<>();
            while (roleCreate120DayResult.next()) {
                String channel=roleCreate120DayResult.getString(1);
                Map<Integer,Integer> channelMap=createMap.get(channel);
                if(channelMap==null){
                channelMap=new HashMap<>();
                createMap.put(channel,channelMap);
                }
                channelMap.put(roleCreate120DayResult.getInt(2), roleCreate120DayResult.getInt(3));
            }

            //获取活跃学校
            bigDataResult = bigDataStatement.executeQuery("select c.channel, c.occupation, count(c.roleid) from  (select distinct roleid from dayroleactive where dt = '" + dayTime + "') as b " +
            		"left join  (select distinct channel,roleid,occupation from rolecreate where dt = '" + day120 + "') as c  " +
            		"on b.roleid = c.roleid  where c.occupation is not null group by c.channel, c.occupation");
            // Maps channel, then occupation, to cohort roles active on dayTime. The left join plus
            // the occupation-not-null filter keeps only active roles that have a creation row on
            // the cohort day. A role whose creation rows show two channels or occupations counts
            // in each group.
            Map<String,Map<Integer,Integer>> activeMap= new HashMap<>();
            while (bigDataResult.next()) {
                String channel=bigDataResult.getString(1);
                Map<Integer,Integer> channelMap=activeMap.get(channel);
                if(channelMap==null){
                channelMap=new HashMap<>();
                activeMap.put(channel,channelMap);
                }
                channelMap.put(bigDataResult.getInt(2), bigDataResult.getInt(3));
            }
            
            // Opened only after both result sets have been read into the maps.
            mysqlpStatement = getMysqlStatement("insert into role_school_120day_left (day,channelid,school,rolecreate,roleactive,leftrate) values (?,?,?,?,?,?)");
            // The delete and the timestamp both use the cohort day rather than dayTime, so results
            // are stored under the day the roles were created.
            mysqlpStatement.addBatch("delete from role_school_120day_left where day = '" + day120 + "' and serverid = '0' and platformid = '0' and channelid != '0' ");
            Timestamp timestamp = new java.sql.Timestamp(DateUtil.getDay(day120).getTime());
            //组合结果
            for (Map.Entry<String,Map<Integer,Integer>> entry :createMap.entrySet()) {
            	String channel=entry.getKey();
            	for (Map.Entry<Integer, Integer> entryC :entry.getValue().entrySet()) {
            		int school=entryC.getKey();
            		int create=entryC.getValue();
            		int active=0;
            		if(activeMap.get(channel)!=null&&activeMap.get(channel).get(school)!=null){
            			active=activeMap.get(channel).get(school);
            		}
            		mysqlpStatement.setTimestamp(1, timestamp);
    	        	mysqlpStatement.setString(2, channel);
    	        	mysqlpStatement.setInt(3, school);
    	        	mysqlpStatement.setInt(4, create);
    	        	mysqlpStatement.setInt(5, active);
    	        	// leftrate is active/create in double, cast to float and passed to
    	        	// ComputeUtil.retainFourDecimal; for example, 37 active of 250 created gives
    	        	// 0.148. The create==0 check writes 0 instead of the NaN or infinity the
    	        	// division would give.
    	        	mysqlpStatement.setFloat(6, create==0?0:ComputeUtil.retainFourDecimal((float) (active*1.0/create)));
    	        	mysqlpStatement.addBatch();
				}
			}
            
        	// One batch carries the delete and all inserts, followed by a commit on the
        	// statement's connection.
        	mysqlpStatement.executeBatch();
        	mysqlpStatement.getConnection().commit();

        	LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
        	// Runs whether or not the job throws, handing both statements and both result sets to
        	// the inherited closer.
        	closeAllConnection(mysqlpStatement, bigDataStatement, roleCreate120DayResult, bigDataResult);
        }
    }

    /**
     * Runs only for exactly two arguments, a date DateUtil.getDay accepts and a statement id.
     */
    public static void main(String[] args) throws Exception {
        if ((args.length == 2) && (DateUtil.getDay(args[0]) != null)) {
        	RoleSchool120DayLeft roleSchool120DayLeft = new RoleSchool120DayLeft();
        	roleSchool120DayLeft.selectAndInsertMysql(args[0], args[1]);
        }
    }
}
