/*
 * Counts, for one day and timezone, how many distinct active users each server has at each level.
 * A user's level is the highest afterlevel in that day's level-ups, or 0 without one. Each Hive
 * row goes directly into active_user_1_level_distribute, after a batched delete of that day and
 * timezone, and the batch is committed.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivceUser1LevelDistribute extends SQLBase {
    
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // timezone ends up both unquoted in the Hive text and parsed as an int for every row, so
        // it has to be a plain integer.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;
        
        try {
            statementHive = getBigDataStatement(statementId);
            // Users with no level-up row share the null b.level group, which IFNULL reports as
            // level 0. The sort only sets insert order.
            resultSet = statementHive.executeQuery("select a.serverid,IFNULL(b.level,0),count(distinct a.userid) from (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone=" + timezone + ") as a left join (select userid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone=" + timezone + " group by userid) as b on a.userid=b.userid group by a.serverid,b.level order by b.level desc");
            
            //mysql执行
            preparedStatementMysql = getMysqlStatement("insert into active_user_1_level_distribute (day,timezone,serverid,level,user_number) values (?,?,?,?,?)");
            // Batched, unlike the role job, so nothing is deleted unless the query and row reading
            // above succeed.
            preparedStatementMysql.addBatch("delete from active_user_1_level_distribute where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + " ");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                preparedStatementMysql.setTimestamp(1, timestamp);
                preparedStatementMysql.setInt(2, Integer.parseInt(timezone));
                preparedStatementMysql.setString(3, resultSet.getString(1));
                // A null level becomes 0. Otherwise the driver has to return an Integer for the
                // cast to unbox.
                Object object = resultSet.getObject(2);
                preparedStatementMysql.setInt(4, object == null ? 0 : (int)object);
                // Column 3 is the distinct user count for that server and level.
                preparedStatementMysql.setInt(5, resultSet.getInt(3));

                preparedStatementMysql.addBatch();
            }
            // Sends the delete followed by the inserts in one call.
            preparedStatementMysql.executeBatch();
            preparedStatementMysql.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(preparedStatementMysql, statementHive, resultSet);
        }
    }
    
    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required: day, statement id and timezone.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            ActivceUser1LevelDistribute activceUser1LevelDistribute = new ActivceUser1LevelDistribute();
            activceUser1LevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
