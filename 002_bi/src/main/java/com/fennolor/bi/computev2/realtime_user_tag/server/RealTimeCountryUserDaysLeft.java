/*
 * Rebuilds realtime_user_days_left for one day and timezone with the multi-day retention of
 * tag-based new users on each server. selectAndInsertMysql first deletes the per-server rows
 * already stored for that day and timezone. It then runs one read query per block of up to four
 * creation days, covering cohorts created 1 to 29 days before the day. Each query counts distinct
 * new users per creation day, server and tag in tagtotalusercreate, and how many of them appear in
 * realtime_activeuser on the day itself. Every result row joins a single insert batch, which is
 * executed and committed once after all blocks.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 计算各服务器标签新增用户在之后多日的剩余

 实时
 */
public class RealTimeCountryUserDaysLeft extends SQLBase {
    /**
     * Used only to size the loop: ceil(24 / 3.0) gives 8 passes, although each pass steps by 4
     * creation days.
     */
    private static final int SeqNum = 3;
    private static final int days = 24;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_days_left";


    /**
     * statementId is only logged. The stored day column is day itself, and each cohort's creation
     * day goes into createday.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        ResultSet selectResultSet = null;
        try {
            String logdayCondition;
            String eventTimeCondition;
            // With several timezones the activity side reads logday from the day before to the day
            // after, as unquoted numbers without dashes. It then keeps only eventtime values
            // between local 00:00:00 and 23:59:59 of day in timezone. Otherwise only the logday
            // equal to day is read and no eventtime filter is added.
            if(is_multi_timezone.equals("true")){
                String mindt = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String maxdt = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00" , timezone);
                long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59" , timezone);
                logdayCondition = " logday >=" + mindt + " and logday <=" + maxdt + " ";
                eventTimeCondition = "and eventtime >=" + minEventTime +" and eventtime <=" + maxEventTime + " ";
            }
            else{
                logdayCondition = " logday = " + DateUtil.getFewDaysAgoString(day,0).replaceAll("-","") + " ";
                eventTimeCondition = "";
            }

            //先生成好insertStatement
            insertStatement = getMysqlStatement("insert into " + TABLE + " " +
                    "(day,timezone,serverid,channelid,platformid,createday,tagvalue,usercreatenum,loginusernum,user_days_left) values " +
                    "(?,?,?,?,?,?,?,?,?,?)");

            //清除指定历史数据
            try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
                    "delete from "+TABLE+" where day = ? and timezone = ?"
                    +" and serverid != '0' and channelid = '0' and platformid = '0'")) {
                // Matches the shape of the rows inserted below (serverid not '0', channel and
                // platform '0'), so a rerun for the same day and timezone replaces them instead of
                // adding duplicates.
                deleteStatement.setString(1, day);
                deleteStatement.setString(2, timezone);
                deleteStatement.execute();
            }


            int times = (int)Math.ceil((days + 0.0)/SeqNum);//需要查询的次数
            //每次查询4天的创建日期，最多到29天前
            for(int next = 0; next < times ; next++){
                // Pass next covers creation days minDay to maxDay before day: 1-4, 5-8, up to
                // 25-28. Pass 7 gives 29-32, which the cap below trims to day 29 alone.
                int minDay = 1 + next*4;
                int maxDay = minDay + 3;
                if(minDay > 29){
                    continue;
                }
                if(maxDay > 29){
                    maxDay = 29;
                }
                // mindt is the more recent bound (minDay days back) and maxdt the older one, which
                // is why the query reads createday >= maxdt and <= mindt. For example, pass 0
                // spans the four days ending one day before day.
                String mindt = DateUtil.getFewDaysAgoString(day,-minDay);
                String maxdt = DateUtil.getFewDaysAgoString(day,-maxDay);

                // The left join keeps cohorts with no active users, and ifnull turns their count
                // into 0. A new statement is taken on every pass, the previous one (with its
                // connection) is closed first, and the last one is passed to closeAllConnection.
                closeAllConnection(selectResultSet, selectStatement);
                selectStatement = getMysqlReadStatement(
                        "select a.createday, a.tagvalue, a.newuser, ifnull(b.leftuser, 0), a.serverid " +
                                "from (select createday, serverid, tagvalue, count(distinct userid) as newuser " +
                                "from tagtotalusercreate force index(createday_index) where " +
                                "createday>='"+maxdt+"' and createday<='"+mindt+"' and timezone=? and platform = 0 and " +
                                "serverid != 0 and channel = '0' group by createday, serverid, tagvalue)a " +
                                "left join" +
                                "(select a.mindt, a.serverid, a.tagvalue, count(distinct a.userid) leftuser from " +
                                "(select distinct createday as mindt,userid,tagvalue,serverid from tagtotalusercreate force index(createday_index) " +
                                "where createday>='"+maxdt+"' and createday<='"+mindt+"' and " +
                                "timezone=? and serverid !=0 and channel='0' and platform=0) a inner join " +
                                "(select distinct userid, serverid from realtime_activeuser where "+ logdayCondition + eventTimeCondition + " )b " +
                                "on a.userid=b.userid and a.serverid = b.serverid " +
                                "group by a.mindt, a.serverid, a.tagvalue)b " +
                                "on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.serverid = b.serverid  " +
                                "order by a.createday");
                // Both placeholders take the timezone, one for the new-user subquery and one for
                // the cohort side of the join. The date bounds and activity conditions are
                // concatenated into the SQL text instead.
                selectStatement.setString(1, timezone);
                selectStatement.setString(2, timezone);

                selectResultSet = selectStatement.executeQuery();

                 Timestamp useTime = new Timestamp(DateUtil.getDay(day).getTime());

                while(selectResultSet.next()){
                    // Result columns are read by position: 1 createday, 2 tagvalue, 3 new users, 4
                    // active users, 5 serverid.
                    Integer selectTotal = selectResultSet.getInt(3);
                    Integer leftTotal = selectResultSet.getInt(4);
                    insertStatement.setTimestamp(1,useTime);
                    insertStatement.setString(2,timezone);
                    insertStatement.setString(3,selectResultSet.getString(5));
                    insertStatement.setString(4,"0");
                    insertStatement.setString(5,"0");
                    insertStatement.setString(6,selectResultSet.getString(1));
                    insertStatement.setString(7,selectResultSet.getString(2));
                    insertStatement.setInt(8,selectTotal);
                    insertStatement.setInt(9,leftTotal);
                    // Retention is active users divided by new users as floats, passed through
                    // retainFourDecimal before storing. For example, 37 of 150 gives 0.24666....
                    insertStatement.setFloat(10, ComputeUtil.retainFourDecimal(leftTotal.floatValue()/selectTotal.floatValue()));
                    insertStatement.addBatch();
                }
            }
            // The batch holds the rows of every pass, so nothing is inserted until all queries
            // have run.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally {
            // Closes the insert statement and the select statement and result set of the last
            // pass; earlier passes were closed inside the loop.
            closeAllConnection(insertStatement,selectStatement,selectResultSet);
        }
    }

    /**
     * Arguments are day, statementId and timezone. Any other count, or a day that DateUtil cannot
     * parse, exits without doing anything.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 3) {
            if(DateUtil.getDay(args[0]) == null){
                return;
            }
            RealTimeCountryUserDaysLeft computeApp = new RealTimeCountryUserDaysLeft();
            computeApp.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
