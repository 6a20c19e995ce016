/*
 * Computes next-day retention per server and tag for users created the day before the given day,
 * and rewrites realtime_user_second_left_tag for that creation day and timezone. One read query
 * counts distinct new users per server and tag in tagtotalusercreate. A second counts how many of
 * those users appear in realtime_activeuser on the given day, joined on both userid and serverid.
 * Both results are merged through ComputeUtil into one map of UserDayLeftBean, create counts
 * first. After the old rows are deleted, each bean becomes one batched insert, and all inserts are
 * committed together.
 */
package com.fennolor.bi.computev2.realtime_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 按地区算新增次日剩余
    */
public class RealTimeCountryUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_user_second_left_tag";


    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement createStatement = null;
        PreparedStatement activeStatement = null;
        PreparedStatement insertStatement = null;
        ResultSet createResultSet = null;
        ResultSet activeResultSet = null;
        // Cohort date, taken with offset -1, the same offset as the lower logday bound below. It
        // is both the creation day queried and the day value deleted and stored.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);
        try {
            String logdayCondition;
            String eventTimeCondition;
            if(is_multi_timezone.equals("true")){
                String mindt = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String maxdt = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long minEventTime = TimeUtil.strToTimestamp(day + " 00:00:00" , timezone);
                long maxEventTime = TimeUtil.strToTimestamp(day + " 23:59:59" , timezone);
                // The conditions carry the b. prefix because they filter the realtime_activeuser
                // side of the join. In multi-timezone mode logday spans one day on either side of
                // day, and eventtime is narrowed to day's local 00:00:00 to 23:59:59.
                logdayCondition = " b.logday >=" + mindt + " and b.logday <=" + maxdt + " ";
                eventTimeCondition = "and b.eventtime >=" + minEventTime +" and b.eventtime <=" + maxEventTime + " ";
            }
            else{
                logdayCondition = " b.logday = " + DateUtil.getFewDaysAgoString(day,0).replaceAll("-","") + " ";
                eventTimeCondition = "";
            }

            createStatement = getMysqlReadStatement("select serverid, tagvalue, count(distinct userid) from " +
                    "tagtotalusercreate where timezone = ? and createDay = ? " +
                    "and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue");
            createStatement.setString(1, timezone);
            createStatement.setString(2, createDay);

            createResultSet = createStatement.executeQuery();

            Map<String,UserDayLeftBean> leftData = new HashMap<>();

            // Seeds leftData from the create counts (serverid, tagvalue, count); the login counts
            // below are merged into the same map.
            ComputeUtil.computeLeftUserCreateNumById(createResultSet,leftData);


            // Like the create query, this one filters on platform 0 and channel 0.
            activeStatement = getMysqlReadStatement("select a.serverid, a.tagvalue, count(distinct a.userid) from "+
                    "(select distinct serverid, tagvalue, userid from tagtotalusercreate where createday=? and timezone="+
                    "? and platform = 0 and serverid != 0 and channel = '0')a inner join realtime_activeuser b on a.userid=b.userid and a.serverid=b.serverid "+
                    "where "+logdayCondition+eventTimeCondition+" group by a.serverid, a.tagvalue");
            // Placeholder order here is createday, then timezone, the reverse of the create query.
            activeStatement.setString(1, createDay);
            activeStatement.setString(2, timezone);

            activeResultSet = activeStatement.executeQuery();

            ComputeUtil.computeLeftLoginUserNumById(activeResultSet,leftData);


            insertStatement = getMysqlStatement("insert into " + TABLE + " " +
                    "(day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values " +
                    "(?,?,?,'0','0',?,?,?,?)");

            //清除指定历史数据
            try (PreparedStatement deleteStatement = insertStatement.getConnection().prepareStatement(
                    "delete from "+TABLE+" where day = ? and timezone = ?"
                    +" and platformid = '0' and channelid = '0' and serverid != '0'")) {
                // The delete uses createDay, matching the day value given to every inserted row.
                // It only touches rows with a nonzero server and with channel and platform '0', as
                // inserted here.
                deleteStatement.setString(1, createDay);
                deleteStatement.setString(2, timezone);
                deleteStatement.execute();
            }

            // Rows are stored under the creation day, not the activity day, so a run for one day
            // fills the previous day's row.
            Timestamp useTime = new Timestamp(DateUtil.getDay(createDay).getTime());
            for(Map.Entry<String, UserDayLeftBean> single : leftData.entrySet()){
                UserDayLeftBean current = single.getValue();
                // The bean id is split at its first "_" only, into serverid and tagvalue, in that
                // order, so a tagvalue containing "_" stays whole.
                String idTeam[] = current.getId().split("_", 2);
                insertStatement.setTimestamp(1,useTime);
                insertStatement.setString(2,timezone);
                insertStatement.setString(3,idTeam[0]);
                insertStatement.setString(4,idTeam[1]);
                insertStatement.setInt(5,current.getUserCreateNum());
                insertStatement.setInt(6,current.getLoginUserNum());
                // The rate is taken as held by the bean; it is not derived here from the two
                // counts.
                insertStatement.setFloat(7,current.getDayLeft());
                insertStatement.addBatch();
            }
            // One batch and one commit cover all server and tag pairs.
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally {
            // Closes all three statements and both result sets, whether or not the work succeeded.
            closeAllConnection(insertStatement,createStatement,activeStatement,createResultSet,activeResultSet);
        }
    }

    /**
     * Arguments are day, statementId and timezone. Any other count, or a day that cannot be parsed,
     * exits silently.
     */
    public static void main(String args[]) throws Exception {
        if (args.length == 3) {
            if(DateUtil.getDay(args[0]) == null){
                return;
            }
            RealTimeCountryUserSecondLeft computeApp = new RealTimeCountryUserSecondLeft();
            computeApp.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
