/*
 * Computes per-server retention for users whose payuser createday is two days before the given
 * day, writing it to firstpay_user_third_left. The method reads the cohort size per server, then
 * the number of those users found in realtime_activeuser on the given day. ComputeUtil combines
 * the two into UserDayLeftBean entries keyed in one map. The cohort day's rows for the timezone
 * are deleted and the map is batch-inserted and committed. main returns without work on a wrong
 * argument count or an unparseable day.
 */
package com.fennolor.bi.computev2.realtime.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPayThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_third_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is embedded as raw text in all the SQL below, so it is checked here before any
        // query is built; null skips the check.
        requireNumericTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        PreparedStatement activeUserStatement = null;
        ResultSet selectResult = null;
        ResultSet activeUserResult = null;
        // The cohort day is two days before day, since -1 yields the lower logday bound in the
        // multi-timezone branch. The insert's day column and the delete filter both use this
        // cohort day.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        try{
            String timeCondition = "";
            // For multiple time zones the scan covers logday from the previous through the next
            // day. eventtime then restricts it to day's local 00:00:00 to 23:59:59 in the given
            // timezone. The condition's a. prefix matches the alias given to realtime_activeuser
            // below.
            if("true".equals(is_multi_timezone)){
                String logday = DateUtil.getFewDaysAgoString(day,-1).replaceAll("-","");
                String logdayNext = DateUtil.getFewDaysAgoString(day,1).replaceAll("-","");
                long startEventTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                long endEventTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
                timeCondition = " a.logday >="+logday+" and a.logday <="+logdayNext+" and a.eventtime >="+startEventTime+" and a.eventtime <="+endEventTime+" ";
            }else{
                String logday = day.replaceAll("-","");
                timeCondition = " a.logday = "+logday+" ";
            }

            String selectSql = "select serverid, count(distinct userid) from payuser where createday = '"
                    +createDay+"' and timezone = "+timezone+" and serverid !=0 and platform =0 and channel ='0' group by serverid";
            selectStatement = getMysqlReadStatement(selectSql);
            selectResult = selectStatement.executeQuery();

            Map<String, UserDayLeftBean> userdayLeftMap = new HashMap<>();
            // Builds one bean per server from the cohort count; the next query's counts are merged
            // into these beans.
            ComputeUtil.computeLeftUserCreateNum(selectResult,userdayLeftMap);

            // The inner join keys on userid alone, so activity on any server counts for the server
            // stored with the user in payuser.
            String activeUserSql = "select b.serverid, count(distinct a.userid) from (select distinct userid from realtime_activeuser a where "
                    + timeCondition +") a inner join (select distinct serverid, userid from payuser where createday = '"
                    +createDay+"' and timezone = "+timezone+" and serverid !=0 and platform =0 and channel ='0')b on a.userid = b.userid"
                    + " group by b.serverid";
            activeUserStatement = getMysqlReadStatement(activeUserSql);
            activeUserResult = activeUserStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(activeUserResult, userdayLeftMap);

            insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,beforenum,afternum,"+TABLE+") values (?,"+timezone+",?,?,?,?)");
            // Existing rows for the cohort day and timezone are deleted before the inserts so a
            // rerun does not duplicate them.
            insertStatement.execute("delete from "+TABLE+" where day = '"+createDay+"' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");

            java.sql.Timestamp calsDay = new Timestamp(DateUtil.getDay(createDay).getTime());

            //把数据字典里面的所有数据放到PreparedStatement
            for (Map.Entry<String, UserDayLeftBean> map : userdayLeftMap.entrySet()) {
                UserDayLeftBean bean = map.getValue();
                insertStatement.setTimestamp(1, calsDay);
                insertStatement.setString(2, bean.getId());
                insertStatement.setInt(3, bean.getUserCreateNum());
                insertStatement.setInt(4, bean.getLoginUserNum());
                // The fifth value is written into the column named the same as TABLE.
                insertStatement.setFloat(5, bean.getDayLeft());
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            // The commit is only reached if every query and the batch succeed; the finally block
            // closes resources either way.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally{
            closeAllConnection(insertStatement, selectStatement, activeUserStatement, selectResult, activeUserResult);
        }

    }

    /**
     * A BigDecimal parse accepts signed or fractional numbers like -5 or 9.5. Any other text
     * raises IllegalArgumentException carrying the parse error.
     */
    private static void requireNumericTimezone(String timezone) {
        if (timezone == null) {
            return;
        }
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeFirstPayThirdLeft realTimeFirstPayThirdLeft = new RealTimeFirstPayThirdLeft();
        realTimeFirstPayThirdLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
