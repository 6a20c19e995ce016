/*
 * Counts, per first-payment channel, the users whose first payment happened on the run day, and
 * stores the counts in realtime_first_pay_user. It reads the run day's charges from
 * realtime_addcash and assigns each user to their earliest charging channel. It drops users who
 * already have a payuser row with createday from mOpenDate up to the day before. Then it deletes
 * the day's existing rows for this timezone, batch-inserts one row per channel and commits.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算从 00:00-day 23:59:59的数据
 *
 *
 */
public class RealTimeFirstPayUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_first_pay_user";

    public RealTimeFirstPayUser() {
    }
    
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatementMysql = null;
        ResultSet resultSet = null;

        try {
            // timeStr selects the column that orders each user's charges: eventtime in
            // multi-timezone mode, logtime otherwise. The first channel in that order is treated
            // as the first-payment channel.
            String timeStr ;
            String sql ;
            if (is_multi_timezone.equals("true")) {
                //根据是否多时区，获取sql语句的内容
            	//按天跑数据，数据时间为当天0点到23点59分59秒
            	String shijiandayBefore = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String shijiandayAfter = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",timezone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",timezone);
                timeStr = " eventtime ";
                sql = " logday >=" + shijiandayBefore + " and logday <=" + shijiandayAfter + " and eventtime >=" + startTime + " and eventtime <=" + endTime + " ";
            } else{
                timeStr = " logtime ";
            	// The compact form goes into its own variable because day must keep its dashes for
            	// the createday comparison, the delete filter and DateUtil.getDay below.
            	String logDay = day.replaceAll("-", "");
            	sql = " logday = " + logDay + " ";
            }
        	
        	//计算过程：按userid聚合当天的充值记录，用group_concat()按时间排序合并充值渠道，再用substring_index()取出首次充值的渠道。
        	//然后left join payuser，通过where b.userid is null排除当天之前已首次充值的用户，按渠道count(distinct userid)得到渠道对应的首次充值用户数
            selectStatementMysql = getMysqlReadStatement("select a.channelid, count(distinct a.userid) "
            		+ "from (select substring_index(group_concat(distinct channelid order by " + timeStr + "),',',1) as " +
            		"channelid, userid from realtime_addcash where " + sql + " group by userid) a left join payuser b " +
            		"on a.userid = b.userid and b.createday >='" + mOpenDate + "' and b.createday < '" + day + "' " +
            		"and b.timezone = ? where b.userid is null group by a.channelid");
            // Example: a user who charged through c2 at 09:00 and c1 at 14:00 gets group_concat
            // "c2,c1", and substring_index keeps c2. If that user has a payuser row with createday
            // before the run day, the left join matches and the b.userid is null filter drops
            // them. The only placeholder is the payuser timezone.
            selectStatementMysql.setString(1, timezone);
            resultSet = selectStatementMysql.executeQuery();

            insertStatement = getMysqlStatement("insert into " + TABLE + " "
                    + "(day, timezone, serverid, channelid, platformid, first_pay_user) values "
                    + "(?,?,'0',?,'0',?)");

            // Rows here are keyed by the run day itself, with serverid and platformid '0', and
            // channel '0' rows are left untouched.
            PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement("delete from " + TABLE + " where day = '" + day  + "' and timezone = ? and serverid = '0' and platformid = '0' and channelid != '0' ");
            try {
                deleteStatement.setString(1, timezone);
                deleteStatement.execute();
            } finally {
                deleteStatement.close();
            }

            Timestamp time = new Timestamp(DateUtil.getDay(day).getTime());
            // Each result row is one channel and its user count. index++ follows the order of the
            // insert's question marks, since serverid and platformid are fixed to '0' in the SQL
            // text.
            while (resultSet.next()) {
                int index = 1;
                insertStatement.setTimestamp(index++, time);
                insertStatement.setString(index++, timezone);
                insertStatement.setString(index++, resultSet.getString(1));//channelid
                insertStatement.setInt(index++, resultSet.getInt(2));
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();

            // Commit runs on the connection that also executed the delete, after the whole batch.
            insertStatement.getConnection().commit();
            
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(selectStatementMysql,insertStatement,resultSet);
        }
    }
    
    /**
     * 程序入口
     */
    public static void main(String[] args) throws Exception {
        // Requires exactly day, statementId and timezone with a parseable day; anything else
        // returns without running.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeFirstPayUser().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
