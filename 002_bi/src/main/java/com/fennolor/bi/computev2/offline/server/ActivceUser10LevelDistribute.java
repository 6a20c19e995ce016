/*
 * Builds, for one day and timezone, a distribution of distinct active users per server and level.
 * The Hive query gives each user the highest afterlevel reached that day, defaulting to 0. It
 * hands the raw rows to ComputeUtil.getUser10LevelDistribute, which returns a map from a bean with
 * id and level name to a user count. Each map entry becomes one row of
 * active_user_10_level_distribute, written after a batched delete of the matching day and
 * timezone.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.User10LevelDistributeBean;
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

public class ActivceUser10LevelDistribute extends SQLBase {
    
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // day and timezone are spliced into the Hive query text; timezone is unquoted and must be
        // numeric.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;
        
        try {
            statementHive = getBigDataStatement(statementId);
            // Grouping is on b.level, not on the IFNULL expression. Users without a level-up row
            // all have a null level, so they form one group that is reported as level 0.
            resultSet = statementHive.executeQuery("select a.serverid,IFNULL(b.level,0),count(distinct a.userid) from (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") as a left join (select userid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone=" + timezone + " group by userid) as b on a.userid=b.userid group by a.serverid,b.level order by b.level desc");
            
            // The result set is fully consumed here, before any MySQL work. The map then supplies
            // everything the insert loop needs.
            Map<User10LevelDistributeBean, Integer> user10LevelDistribute = ComputeUtil.getUser10LevelDistribute(resultSet);
            
            //mysql执行
            preparedStatementMysql = getMysqlStatement("insert into active_user_10_level_distribute (day,timezone,serverid,level_name,user_number) values (?,?,?,?,?)");
            // Queued ahead of the inserts, so the delete and the new rows are sent together by
            // executeBatch.
            preparedStatementMysql.addBatch("delete from active_user_10_level_distribute where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + " ");
            // Every row shares this Timestamp, built from the Date that DateUtil.getDay parses.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<User10LevelDistributeBean, Integer> entry : user10LevelDistribute
                .entrySet()) {
                User10LevelDistributeBean user10LevelDistributeBean = entry.getKey();
                
                Integer user_nums = entry.getValue();
                preparedStatementMysql.setTimestamp(1, timestamp);
                preparedStatementMysql.setInt(2, Integer.parseInt(timezone));
                // The bean's id fills the serverid column, and its level name fills level_name.
                preparedStatementMysql.setString(3, user10LevelDistributeBean.getId());
                preparedStatementMysql.setString(4, user10LevelDistributeBean.getLevelName());
                // The Integer count is unboxed here, so a null value in the map would throw
                // NullPointerException.
                preparedStatementMysql.setInt(5, user_nums);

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
        // Runs only with exactly three arguments and a parseable day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            ActivceUser10LevelDistribute activceUser10LevelDistribute = new ActivceUser10LevelDistribute();
            activceUser10LevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
