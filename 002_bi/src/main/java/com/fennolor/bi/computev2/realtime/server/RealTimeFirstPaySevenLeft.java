/*
 * Computes per-server retention for users whose payuser createday is six days before the given
 * day, storing it in firstpay_user_seven_left. The cohort size per server is read first. A second
 * query counts cohort users seen in realtime_activeuser on the given day, and ComputeUtil folds
 * both results into one UserDayLeftBean map. Old rows for the cohort day and timezone are deleted,
 * one row per server is batched in, and the connection is committed. main only checks the argument
 * count and date before delegating.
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

public class RealTimeFirstPaySevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "firstpay_user_seven_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Validation comes first because timezone is concatenated into the SQL text of every
        // statement in this method; null is let through unchecked.
        requireNumericTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement insertStatement = null;
        PreparedStatement selectStatement = null;
        PreparedStatement activeUserStatement = null;
        ResultSet selectResult = null;
        ResultSet activeUserResult = null;
        // The cohort day is six days before day; an offset of -1 gives the earlier logday bound in
        // the multi-timezone branch, so negative offsets move backward. Rows are stored and
        // deleted under this cohort day.
        String createDay = DateUtil.getFewDaysAgoString(day, -6);
        try{
            String timeCondition = "";
            // The multi-timezone window scans logday from one day before to one day after day,
            // then narrows by eventtime to that local day's 00:00:00 through 23:59:59 in the given
            // timezone. The condition uses the a. prefix because realtime_activeuser is aliased a
            // in the query that embeds it.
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
            // Creates one bean per server holding its cohort size; the active-user counts read
            // afterwards are added to these beans.
            ComputeUtil.computeLeftUserCreateNum(selectResult,userdayLeftMap);

            // Only userid is matched, so a cohort user active on a different server is still
            // counted under their payuser server.
            String activeUserSql = "select b.serverid, count(distinct a.userid) from (select distinct userid from realtime_activeuser a where "
                    + timeCondition +") a inner join (select distinct serverid, userid from payuser where createday = '"
                    +createDay+"' and timezone = "+timezone+" and serverid !=0 and platform =0 and channel ='0')b on a.userid = b.userid"
                    + " group by b.serverid";
            activeUserStatement = getMysqlReadStatement(activeUserSql);
            activeUserResult = activeUserStatement.executeQuery();
            ComputeUtil.computeLeftLoginUserNum(activeUserResult, userdayLeftMap);

            insertStatement = getMysqlStatement("insert into "+TABLE+" (day,timezone,serverid,beforenum,afternum,"+TABLE+") values (?,"+timezone+",?,?,?,?)");
            // Removes the cohort day's existing rows for this timezone first, which makes a rerun
            // replace its earlier output.
            insertStatement.execute("delete from "+TABLE+" where day = '"+createDay+"' and platformid = '0' and channelid = '0' and serverid != '0' and timezone="+timezone+"");

            java.sql.Timestamp calsDay = new Timestamp(DateUtil.getDay(createDay).getTime());

            //把数据字典里面的所有数据放到PreparedStatement
            for (Map.Entry<String, UserDayLeftBean> map : userdayLeftMap.entrySet()) {
                UserDayLeftBean bean = map.getValue();
                insertStatement.setTimestamp(1, calsDay);
                insertStatement.setString(2, bean.getId());
                insertStatement.setInt(3, bean.getUserCreateNum());
                insertStatement.setInt(4, bean.getLoginUserNum());
                // The day-left value goes into the column that shares TABLE's name.
                insertStatement.setFloat(5, bean.getDayLeft());
                insertStatement.addBatch();
            }

            insertStatement.executeBatch();
            // A failure before this line skips the commit, although the finally block still closes
            // all five resources.
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally{
            closeAllConnection(insertStatement, selectStatement, activeUserStatement, selectResult, activeUserResult);
        }

    }

    /**
     * Validation is a BigDecimal parse, so signed and fractional offsets such as -3 or 5.5 are
     * accepted. A non-numeric value throws IllegalArgumentException wrapping the
     * NumberFormatException.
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

        RealTimeFirstPaySevenLeft realTimeFirstPaySevenLeft = new RealTimeFirstPaySevenLeft();
        realTimeFirstPaySevenLeft.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
