/*
 * Counts, for each hour of one day in a given UTC offset, the distinct users who were active that
 * day and have no totalusercreate row dated earlier in that offset. The counts are stored as the
 * all-zero server, channel and platform rows of realtime_new_user_by_hour. selectAndInsertMysql
 * runs one aggregate read and turns its rows into an hour-to-count map through
 * RealTimeComputeUtil. It then sends one batch that deletes and re-inserts those rows, and
 * commits.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * new_user: 当天活跃且此前未注册的新用户数，按小时统计
 */
public class RealTimeNewUserByHour  extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_new_user_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement readPeriodActiveStmt = null;
        ResultSet result = null;

        // The logday bounds come from DateUtil offsets of -1 and +1 with dashes removed. They only
        // narrow the partition scan: the eventtime bounds make the exact cut, so a local day that
        // crosses a logday boundary still finds its events.
        String beforeDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        String sinceTimestamp = day+" 00:00:00";
        String untilTimestamp = day+" 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        // BigDecimal trims spaces and throws NumberFormatException on non-numeric text before the
        // value is pasted into any SQL. " 8 " becomes "8" and "5.5" stays "5.5"; the epoch bounds
        // above were built from the raw argument.
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select left(c.logtime,13) as hour, count(distinct c.userid) from (");
            // Each user keeps only the earliest event. FROM_UNIXTIME's text is moved by (timezone
            // − 8) hours, so timezone 0 shifts it by −480 minutes, and left(...,13) keeps
            // "yyyy-MM-dd HH" as the hour key.
            sql.append("select min(date_add(FROM_UNIXTIME(a.eventtime),interval (("+timezone+"-8)*60) minute))logtime,a.userid from realtime_activeuser a  ");
            sql.append("left join totalusercreate b on a.userid = b.userid and b.timezone = "+timezone+" and b.createday < '"+day+"' ");
            sql.append("where a.logday >= "+beforeDay+" and a.logday <= "+afterDay+" and a.eventtime >= "+start+" and a.eventtime <= "+end+" ");
            sql.append("and b.userid is null group by a.userid)c group by hour");

            readPeriodActiveStmt = getMysqlReadStatement(sql.toString());
            result = readPeriodActiveStmt.executeQuery();

            Map<Integer, Integer> resultMap = RealTimeComputeUtil.getNewUserMapByHourByAll(result, day);

            sql = new StringBuilder();
            sql.append("insert into "+TABLE+" (day,timezone,hour,serverid,channelid,platformid,new_user) ");
            sql.append("values (?,"+timezone+",?,?,?,?,?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            sql.append("delete from "+TABLE+" where day = '"+day+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            // It is queued before the inserts, so it runs first within the same executeBatch and
            // leaves per-server rows untouched. If the map is empty, the batch only deletes.
            insertPreparedStatement.addBatch(sql.toString());

            Timestamp sqlDateDay = new Timestamp(DateUtil.getDay(day).getTime());
            Iterator<Entry<Integer, Integer>> it = resultMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry<Integer, Integer> entry = it.next();
                Integer key = entry.getKey();
                Integer value = entry.getValue();
                insertPreparedStatement.setTimestamp(1, sqlDateDay);
                insertPreparedStatement.setInt(2, key);
                insertPreparedStatement.setString(3, "0");
                insertPreparedStatement.setString(4, "0");
                insertPreparedStatement.setString(5, "0");
                insertPreparedStatement.setInt(6, value);
                insertPreparedStatement.addBatch();
            }

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readPeriodActiveStmt, insertPreparedStatement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // Any argument count other than three, or a day that DateUtil.getDay cannot parse, ends
        // the run with no database work.
        if (args.length == 3){
            if (null == DateUtil.getDay(args[0])){
                return;
            }

            RealTimeNewUserByHour realTimeNewUserByHour = new RealTimeNewUserByHour();
            realTimeNewUserByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
