/*
 * Builds the distribution by level of lost users for one cohort: players created three days before
 * the run day (addDay), taken from the whole-game rows of totalusercreate (platform 0, server 0,
 * channel '0'). One big-data query takes each cohort user's highest level seen on addDay. A loop
 * then drops everyone active on any of the three following days, and ComputeUtil turns the
 * remaining users into a level-to-count map. That map is written to MySQL for addDay and committed
 * once.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 流失用户等级分布 
 * table: user_third_loss_1_level_distribute
*/
public class UserThirdLoss1LevelDistribute extends SQLBase{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Length of the loss window in days: addDay is this many days before the run day, and the
	 * removal loop checks exactly this many later days.
	 */
	private int beforeDay = 3;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();

        PreparedStatement pst = null;
        Statement st = null;
        ResultSet rs = null;
        //分日期的话 使用这个值 dt = '${addDay}' 
        String addDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
        try {    
        	
        	String whereDt;
        	// With several time zones a local day can fall into neighbouring dt partitions. The
        	// partition range is widened by one day on each side, and eventtime, bounded by
        	// addDay's start and end in the given timezone, limits rows to that local day.
        	if(is_multi_timezone.equals("true")){
        		String dayPre = DateUtil.getFewDaysAgoString(addDay, -1);
        		String dayNext = DateUtil.getFewDaysAgoString(addDay, 1);
        		
        		long beginTimeStamp = TimeUtil.strToTimestamp(addDay + " 00:00:00", timezone);
				long endTimeStamp = TimeUtil.strToTimestamp(addDay + " 23:59:59", timezone);
        		
        		whereDt = " dt >= '"+dayPre+"' and dt <= '"+dayNext+"' and eventtime >= "+beginTimeStamp+" and eventtime <= "+endTimeStamp+" ";
        	}else{
        		whereDt = " dt = '"+addDay+"' ";
        	}

            st = getBigDataStatement(statementId);
            // A user's highest level is the max over login levels and level-up results on addDay.
            // The join keeps only cohort users, and the cohort filter on uc.dt stays on addDay in
            // both modes.
            String sql =  "select rl.userid,rl.maxafterlevel from " +
            		"totalusercreate uc, " +
            		"(select userid,max(afterlevel) maxafterlevel from " +
            		" (select distinct userid,rolelevel as afterlevel from rolelogin where " + whereDt + 
            		" union all " +
            		" select distinct userid,afterlevel from rolelevelup where " + whereDt + 
            		") aa " +
            		" group by userid ) as rl " +
            		" where uc.dt = '"+addDay+"' and uc.timezone = "+timezone+" and uc.userid = rl.userid and uc.platform = 0" +
            	    " and uc.serverid = 0 and uc.channel = '0' order by rl.maxafterlevel desc";
            rs = st.executeQuery(sql);

            Map<String, Integer> loseUser = new ConcurrentHashMap<String, Integer>();
            while (rs.next()) {
            	loseUser.put(rs.getString(1), rs.getInt(2));
            }
            
            
        	// With beforeDay 3 and run day D, i goes 2, 1, 0, so afterADay is D-2, D-1 and D: the
        	// three days after addDay (D-3). The left join with the not-null test keeps only
        	// cohort users active that day.
        	for(int i = beforeDay - 1; i >= 0; i--){
        		String afterADay = DateUtil.getFewDaysAgoString(day, -i);
        		sql =  "select distinct a.userid from "+
        				"(select distinct userid from totalusercreate where dt = '"+addDay+"' and timezone = "+timezone+" and platform = 0" + 
        				" and serverid = 0 and channel = '0') as a " +
        				" left join (select distinct userid from dayuseractive where dt = '"+afterADay+"' and timezone = "+timezone+") b " +
        				"on a.userid = b.userid where b.userid is not null";
        		ResultSet beforeFivday = st.executeQuery(sql);
        		
        		while(beforeFivday.next()){
        			loseUser.remove(beforeFivday.getString(1));
        		}
        		beforeFivday.close();
        	}
            
            // The map now holds userid to highest level only for users seen on addDay and absent
            // on all three later days.
            Map<Integer, Integer> computeResult = ComputeUtil.getUserSevenLoss1LevelDistributeByAll(loseUser);
            String insertSql = "insert into user_third_loss_1_level_distribute (day,timezone,serverid,channelid,platformid,level,user_number) values (?,"+timezone+",?,?,?,?,?)";
            pst = getMysqlStatement(insertSql);
            
            // The delete uses the same day, timezone and zero dimensions that every inserted row
            // carries.
            String deleteSql = "delete from user_third_loss_1_level_distribute where day = '"+addDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'";
            pst.addBatch(deleteSql);
            // Start of addDay, stored as each row's day; this local variable hides the field of
            // the same name.
            Timestamp beforeDay = new Timestamp(DateUtil.getDay(addDay).getTime());
            for(Map.Entry<Integer, Integer> entry : computeResult.entrySet()){
            	Integer level = entry.getKey();
            	Integer userNum = entry.getValue();
            	pst.setTimestamp(1, beforeDay);
            	pst.setString(2, "0");
            	pst.setString(3, "0");
            	pst.setString(4, "0");
                pst.setInt(5, level);
            	pst.setInt(6, userNum);
                pst.addBatch();
            }
            
            pst.executeBatch();
            pst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pst, st, rs);
        }
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			UserThirdLoss1LevelDistribute dayModel = new UserThirdLoss1LevelDistribute();
			dayModel.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
