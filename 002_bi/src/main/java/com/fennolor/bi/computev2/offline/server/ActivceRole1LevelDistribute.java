/*
 * Counts, for one day and timezone, how many distinct active roles each server has at each level.
 * A role's level is the highest afterlevel it reached in that day's level-ups, or 0 if it had
 * none. The Hive result is written straight into active_role_1_level_distribute, one row per
 * server and level, then committed. main expects a day, a statement id and a numeric timezone.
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

public class ActivceRole1LevelDistribute extends SQLBase {
    
    //日志
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    /**
     * 计算角色单等级角色数分布
     * 
     * @param day 需要统计的日期
     * @param statementId impala中执行sql statement的id
     * @param timezone 时区(数字)
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        // Both day and timezone are spliced into the Hive text. timezone goes in unquoted, so it
        // has to be numeric.
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatementMysql = null;
        Statement statementHive = null;
        ResultSet resultSet = null;
        try {
            statementHive = getBigDataStatement(statementId);
            // The left join keeps active roles that have no level-up row, and IFNULL files them
            // under level 0. Rows come out by descending level, which only affects batch order.
            resultSet = statementHive.executeQuery("select a.serverid,IFNULL(b.level,0),count(distinct a.roleid) from  (select distinct serverid,roleid from dayroleactive where dt = '" + day + "' and timezone=" + timezone + ") as a left join (select roleid,max(afterlevel) as level from totalrolelevelup where dt = '" + day + "' and timezone=" + timezone + " group by roleid) as b on a.roleid=b.roleid group by a.serverid,IFNULL(b.level,0) order by IFNULL(b.level,0) desc");
            
            //mysql执行
            preparedStatementMysql = getMysqlStatement("insert into active_role_1_level_distribute (day,timezone,serverid,level,role_number) values (?,?,?,?,?)");
            // Unlike the sibling jobs, execute runs this delete immediately instead of batching
            // it. Old rows are therefore removed even if building the inserts fails later.
            preparedStatementMysql.execute("delete from active_role_1_level_distribute where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=" + timezone + " ");
            // Every inserted row gets the same Timestamp, derived from the Date that
            // DateUtil.getDay parses from day.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(day).getTime());
            while (resultSet.next()) {
                preparedStatementMysql.setTimestamp(1, timestamp);
                // A timezone that is not an integer throws NumberFormatException here, after the
                // delete has already run.
                preparedStatementMysql.setInt(2, Integer.parseInt(timezone));
                preparedStatementMysql.setString(3, resultSet.getString(1));
                Object object = resultSet.getObject(2);
                // A null level becomes 0. Otherwise the cast unboxes an Integer, so a different
                // numeric type from the driver would raise ClassCastException.
                preparedStatementMysql.setInt(4, object == null ? 0 : (int)object);
                preparedStatementMysql.setInt(5, resultSet.getInt(3));

                preparedStatementMysql.addBatch();
            }
            // Sends the inserts; the earlier delete is not part of this batch.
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
            ActivceRole1LevelDistribute activceRole1LevelDistribute = new ActivceRole1LevelDistribute();
            activceRole1LevelDistribute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
