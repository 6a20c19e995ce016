/*
 * Finds, for one day and timezone, the role level and amount of each paying user's first addcash.
 * It counts those users and sums those amounts per server and level. With is_multi_timezone set to
 * "true", the scan widens to neighbouring partitions and filters on eventtime limits computed for
 * the timezone; otherwise it reads only the day's partition.
 * ComputeUtil.getUser5LevelFirstAddcashByAll regroups the Hive rows into a map keyed by server and
 * level name. That map is written into active_user_5_level_first_addcash after a batched delete of
 * the day.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IntegerAndLongBean;
import com.fennolor.bi.model.StringAndStringBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * @Description: 活跃玩家5等级段充值人数(金额)分布。
 */
public class ActivceUser5LevelFirstAddcash extends SQLBase {
    
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Unlike the level-distribution jobs, timezone is also used to compute time limits, not
        // only as a filter value.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;
        
        try {
            String sql = null;
            
            // These start as the day itself and change only in the multi-timezone branch.
            String beginDay = day;
            String endDay = day;
            String timeColName = null;
            String timePredicate = null;
            
            // 多时区时按前后一天的分区加事件时间范围过滤
            if (is_multi_timezone.equals("true")) {
                // The existing partition range plus the eventtime limits below keep only events
                // that fall within the day in this timezone.
                beginDay = DateUtil.getFewDaysAgoString(day, -1);
                endDay = DateUtil.getFewDaysAgoString(day, 1);
                
                // Both limits are inclusive, from 00:00:00 to 23:59:59 of day in the given
                // timezone, and are compared with eventtime as numbers.
                long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                // The chosen column also orders the first_value window, so "first" means earliest
                // by eventtime here and by logtime otherwise.
                timeColName = " eventtime ";
                timePredicate = " dt >= '" + beginDay + "' and dt <= '" + endDay + "' and " + timeColName + " >= " + beginTimestamp + " and " + timeColName + " <= " + endTimestamp + " ";
            } else {
                timeColName = " logtime ";
                // Single-timezone mode reads only the day's partition and applies no extra time
                // filter.
                timePredicate = " dt = '" + day + "' ";
            }
            
            statementHive = getBigDataStatement(statementId);
            //hive sql
            sql = "select b.serverid, ifnull(a.rolelevel,1) rolelevel, count(distinct a.userid), sum(a.cashadd) from  (select distinct userid, rolelevel, cashadd from (select userid, first_value(rolelevel) over (partition by userid order by "
                + timeColName + ") rolelevel,  first_value(cashadd) over (partition by userid order by " + timeColName + ") cashadd from addcash where " + timePredicate
                + ")a)a inner join payuser b  on a.userid = b.userid where b.timezone = " + timezone + " and b.platform = 0 and b.serverid != 0 and b.channel = '0' and b.dt = '" + day + "' group by rolelevel, b.serverid";
            
            // first_value gives every row of a user that user's earliest rolelevel and cashadd,
            // and distinct collapses them. The inner join keeps only users in that day's payuser
            // rows for the timezone, with platform 0, channel '0' and a nonzero serverid. A null
            // rolelevel is counted as level 1.
            resultSet = statementHive.executeQuery(sql);
            // The result set is fully read into the map here, before the MySQL statement exists.
            Map<StringAndStringBean, IntegerAndLongBean> result = ComputeUtil.getUser5LevelFirstAddcashByAll(resultSet);
            
            //mysql执行
            preparedStatementMysql = getMysqlStatement("insert into active_user_5_level_first_addcash (day,timezone,serverid,level_name,user_number,sumcashadd) values (?,?,?,?,?,?)");
            // Queued first, so rerunning a day replaces its rows through the same executeBatch.
            preparedStatementMysql.addBatch("delete from active_user_5_level_first_addcash where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + " ");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<StringAndStringBean, IntegerAndLongBean> entry : result.entrySet()) {
                StringAndStringBean serverLevelBean = entry.getKey();
                IntegerAndLongBean userCashBean = entry.getValue();
                
                preparedStatementMysql.setTimestamp(1, timestamp);
                // A timezone that is not an integer fails here. It would already have failed in
                // the Hive text or in strToTimestamp in multi-timezone mode.
                preparedStatementMysql.setInt(2, Integer.parseInt(timezone));
                // string1 of the key is written as serverid and string2 as level_name.
                preparedStatementMysql.setString(3, serverLevelBean.getString1());
                preparedStatementMysql.setString(4, serverLevelBean.getString2());
                preparedStatementMysql.setInt(5, userCashBean.getIntegerNum());
                // Users in column 5 and the summed cashadd in column 6 come from the same value
                // bean.
                preparedStatementMysql.setLong(6, userCashBean.getLongNum());

                preparedStatementMysql.addBatch();
            }
            
            // With an empty map only the delete runs.
            preparedStatementMysql.executeBatch();
            preparedStatementMysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementMysql, statementHive, resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments and a day that DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            ActivceUser5LevelFirstAddcash activceUser5LevelFirstAddcash = new ActivceUser5LevelFirstAddcash();
            activceUser5LevelFirstAddcash.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
