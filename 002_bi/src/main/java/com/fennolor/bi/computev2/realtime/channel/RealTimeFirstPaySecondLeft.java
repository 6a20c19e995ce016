/*
 * Computes next-day retention for yesterday's first-pay users per channel: how many paid first
 * yesterday, how many of them are active today, and the ratio. It stores the result in
 * firstpay_user_second_left under yesterday's date. One query counts the cohort, and ComputeUtil
 * turns those rows into UserDayLeftBean entries in createMap. A second query counts active
 * members, and ComputeUtil folds them into the same map before it is written out.
 */
package com.fennolor.bi.computev2.realtime.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeFirstPaySecondLeft extends SQLBase {
    private final static Logger logger = LoggerFactory.getLogger("calculate");
    private final static String TABLE = "firstpay_user_second_left";

    public RealTimeFirstPaySecondLeft() {
    }

    @Override
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        logger.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pstmt = null;
        PreparedStatement pstmtLeft = null;
        PreparedStatement pstmtLeftRet = null;
        ResultSet massiveCreate = null;
        ResultSet massiveCreateRet = null;

        String yesterday = DateUtil.getFewDaysAgoString(day, -1);

        try {
            String selectRealTime;
            List<Object> realTimeParams = new ArrayList<>();
            // Multi-timezone mode inlines a logday range from the day before to the day after and
            // the local-day eventtime bounds; single-timezone mode binds one logday value.
            if(is_multi_timezone.equals("true")){
                String yesterday_timeZone = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String tomorrow = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                Long startTime = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
                Long endTime = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);

                selectRealTime = " a.logday >=" +yesterday_timeZone + " and a.logday <=" + tomorrow +
                        " and a.eventtime >=" + startTime + " and a.eventtime <=" + endTime+" ";
            }else {
                String select_logday = day.replaceAll("-", "");
                selectRealTime = " a.logday = ? ";
                realTimeParams.add(select_logday);
            }
            // The cohort is payuser rows created yesterday in this timezone with serverid and
            // platform 0, one count of distinct users per channel other than '0'.
            String createSql = "select channel, count(distinct userid) from payuser " +
                    "where createday = ? and timezone = ? and serverid =0 and platform =0 and channel !='0' group by channel";
            pstmtLeftRet = getMysqlReadStatement(createSql);
            pstmtLeftRet.setString(1, yesterday);
            pstmtLeftRet.setString(2, timezone);
            massiveCreate = pstmtLeftRet.executeQuery();
            Map<String,UserDayLeftBean> createMap = new HashMap<>();
            // createMap must be filled from the cohort rows before computeLeftLoginUserNum adds
            // the active counts to it.
            ComputeUtil.computeLeftUserCreateNum(massiveCreate, createMap);

            // Intersects today's distinct active users with yesterday's cohort and counts the
            // matches per cohort channel.
            String leftSql = "select b.channel, count(distinct a.userid) from (" +
                    "select distinct userid from realtime_activeuser a where "+ selectRealTime+")a "+
                    "inner join (select distinct channel, userid from payuser " +
                    "where createday = ? and timezone = ? and serverid =0 and platform =0 and channel !='0')b " +
                    " on a.userid = b.userid group by b.channel";
            pstmtLeft = getMysqlReadStatement(leftSql);
            // The real-time filter comes first in this SQL, so yesterday and timezone are bound
            // right after any logday value.
            setParameters(pstmtLeft, 1, realTimeParams);
            pstmtLeft.setString(realTimeParams.size() + 1, yesterday);
            pstmtLeft.setString(realTimeParams.size() + 2, timezone);
            massiveCreateRet = pstmtLeft.executeQuery();

            ComputeUtil.computeLeftLoginUserNum(massiveCreateRet,createMap);

            pstmt = getMysqlStatement("insert into firstpay_user_second_left (day,timezone,channelid,beforenum,afternum,firstpay_user_second_left) values (?,?,?,?,?,?)");


            // Rows are keyed by the cohort day, so the delete targets yesterday's channel rows in
            // this timezone, not today's.
            try (PreparedStatement deleteStmt = pstmt.getConnection().prepareStatement("delete from firstpay_user_second_left where day = ? and serverid = '0' and platformid = '0' and channelid != '0'" +
                    " and timezone=?")) {
                deleteStmt.setString(1, yesterday);
                deleteStmt.setString(2, timezone);
                deleteStmt.execute();
            }

            // The stored day is yesterday, the cohort's pay day.
            Timestamp dayTime = new Timestamp(DateUtil.getDay(yesterday).getTime());

            // Each bean holds the channel id, cohort size, active count and ratio that the two
            // ComputeUtil calls left in createMap, and each becomes one row.
            for (Map.Entry<String,UserDayLeftBean> entry : createMap.entrySet()){
                UserDayLeftBean udl = entry.getValue();
                pstmt.setTimestamp(1, dayTime);
                pstmt.setString(2, timezone);
                pstmt.setString(3, udl.getId());
                pstmt.setInt(4, udl.getUserCreateNum());
                pstmt.setInt(5, udl.getLoginUserNum());
                pstmt.setFloat(6, udl.getDayLeft());
                pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            logger.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes the insert statement, both read statements and both result sets, whatever the
            // outcome.
            closeAllConnection(pstmt, pstmtLeftRet, pstmtLeft, massiveCreate, massiveCreateRet);

        }
    }

    /**
     * Binds the list in order starting at startIndex; an empty list binds nothing.
     */
    private static void setParameters(PreparedStatement statement, int startIndex, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(startIndex + i, params.get(i));
        }
    }

    /**
     * Works only with exactly three arguments and a first argument that DateUtil.getDay can parse;
     * other input is ignored.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (DateUtil.getDay(args[0]) != null) {
                new RealTimeFirstPaySecondLeft().selectAndInsertMysql(args[0],args[1],args[2]);
            }
        }
    }
}
