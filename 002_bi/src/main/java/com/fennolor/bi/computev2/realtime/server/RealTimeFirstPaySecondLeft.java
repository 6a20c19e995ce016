/*
 * Computes per-server retention for users whose payuser createday is one day before the given day,
 * and writes it to firstpay_user_second_left. selectAndInsertMysql first counts that cohort per
 * server. It then counts how many of those users appear in realtime_activeuser during the given
 * day, and ComputeUtil merges both counts into one map of UserDayLeftBean. Finally it deletes the
 * cohort day's rows for the timezone and batch-inserts one row per map entry before committing.
 * main is a thin command-line entry that forwards its three arguments.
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

public class RealTimeFirstPaySecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Runs before any SQL is built because timezone is spliced straight into every query text
        // below; a null value passes this check unchanged.
        requireNumericTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        PreparedStatement activeUserStatement = null;
        ResultSet selectResult = null;
        ResultSet activeUserResult = null;
        // The cohort day is one day before day; the multi-timezone branch uses -1 and +1 as its
        // lower and upper logday bounds, which fixes the direction. Both the delete and the stored
        // day column use this value, not day.
        String createDay = DateUtil.getFewDaysAgoString(day, -1);
        try{
            String timeCondition = "";
            // In multi-timezone mode the logday window is widened by one day on each side, so
            // partitions that straddle the local day are still scanned. eventtime is then cut to
            // exactly 00:00:00 through 23:59:59 of day in the given timezone. The a. prefix relies
            // on realtime_activeuser being aliased a where this condition is spliced.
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
            // Seeds the map with one bean per server from the cohort counts; the login counts read
            // next are merged into these same beans.
            ComputeUtil.computeLeftUserCreateNum(selectResult,userdayLeftMap);

            // The join matches on userid only, so a cohort user active on any server counts toward
            // the server recorded for them in payuser.
            String activeUserSql = "select b.serverid, count(distinct a.userid) from (select distinct userid from realtime_activeuser a where "
                    + timeCondition +") a inner join (select distinct serverid, userid from payuser where createday = '"
                    +createDay+"' and timezone = "+timezone+" and serverid !=0 and platform =0 and channel ='0')b on a.userid = b.userid"
                    + " group by b.serverid";
            activeUserStatement = getMysqlReadStatement(activeUserSql);
            activeUserResult = activeUserStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(activeUserResult, userdayLeftMap);

            insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,beforenum,afternum,"+TABLE+") values (?,"+timezone+",?,?,?,?)");
            // Clears earlier rows for the cohort day and timezone before inserting, so rerunning
            // for the same day replaces those rows instead of adding duplicates.
            insertStatement.execute("delete from "+TABLE+" where day = '"+createDay+"' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");

            java.sql.Timestamp calsDay = new Timestamp(DateUtil.getDay(createDay).getTime());

            //把数据字典里面的所有数据放到PreparedStatement
            for (Map.Entry<String, UserDayLeftBean> map : userdayLeftMap.entrySet()) {
                UserDayLeftBean bean = map.getValue();
                insertStatement.setTimestamp(1, calsDay);
                insertStatement.setString(2, bean.getId());
                insertStatement.setInt(3, bean.getUserCreateNum());
                insertStatement.setInt(4, bean.getLoginUserNum());
                // The fifth placeholder fills the column whose name equals TABLE in the insert's
                // column list.
                insertStatement.setFloat(5, bean.getDayLeft());
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            // If any earlier step throws, this commit is never reached, while the finally block
            // still closes every statement and result.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally{
            closeAllConnection(insertStatement, selectStatement, activeUserStatement, selectResult, activeUserResult);
        }

    }

    /**
     * Parses timezone as a BigDecimal only to validate it, so values such as 8, -5 or 5.5 pass.
     * Anything non-numeric raises IllegalArgumentException with the parse error as its cause.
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

    /**
     * Expects day, statementId and timezone. Exits silently on a wrong argument count or an
     * unparseable day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }

        RealTimeFirstPaySecondLeft realTimeFirstPaySecondLeft = new RealTimeFirstPaySecondLeft();
        realTimeFirstPaySecondLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
