/*
 * Sums platform recharge amounts from realtime_addcash per hour of one day and rewrites that day's
 * platform rows in realtime_cashadd_by_hour. The read query groups by an hour label and platform,
 * and RealTimeComputeUtil.getAddCashUserByHour turns the result set into a map keyed by hour and
 * id. The old platform rows for the day and zone are deleted, each map entry becomes one batched
 * insert, and all writes are committed together.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.HourAndIdBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 小时粒度平台充值统计-整体 cashadd
 */
public class RealTimeCashAddByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_cashadd_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        PreparedStatement psRead = null;
        ResultSet rs = null;
        String column = "";
        try {
            String where;
            // The hour label is the first 13 characters of a datetime, up to and including the
            // hour. In multi-timezone mode it comes from eventtime shifted by (timeZone-8) hours;
            // otherwise it comes straight from logtime, and the filter matches the single logday.
            if (is_multi_timezone.equals("true")) {
                String logDayEnd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logDayBegin = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                //eventtime
                //  需要根据时区转换时间戳 startTime和endTime
                //  时间戳是格式化所执行时区的 起止时间
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                column = " left(date_add(FROM_UNIXTIME(eventtime),interval ((" + timeZone +"-8)*60) minute),13) as hour ";
                where = " logday >=" + logDayEnd + " and logday <=" +
                        logDayBegin + " and eventtime >=" + startTime + " and eventtime <=" +
                        endTime + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                column = " left(logtime,13) as hour ";
                where = " logday = " + logDay + " ";
            }
            String sql = "select " + column +",platform,sum(cashadd) from realtime_addcash where "
                    + where + " group by hour,platform";

            psRead = getMysqlReadStatement(sql);
            rs = psRead.executeQuery();

            // The map replaces the raw rows, so the insert loop sees only what this helper
            // returns, with the hour already given as a number.
            Map<HourAndIdBean,Integer> map = RealTimeComputeUtil.getAddCashUserByHour(rs,day);

            stmt = getMysqlStatement("insert into realtime_cashadd_by_hour " +
                    "(day,timezone,hour,serverid,channelid,platformid,cashadd) values (?," + timeZone +
                    ",?,'0','0',?,?)");

            // Clears the day's platform rows for this zone before inserting so reruns do not
            // duplicate them; total rows with platformid '0' are kept.
            stmt.execute("delete from realtime_cashadd_by_hour where day = '" + day
                    + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            for (Map.Entry<HourAndIdBean,Integer> entry :  map.entrySet()){
                HourAndIdBean hid = entry.getKey();
                Integer cashAdd = entry.getValue();
                stmt.setTimestamp(1, ts);
                stmt.setInt(2, hid.getHour());
                stmt.setString(3, hid.getId());
                stmt.setInt(4, cashAdd);
                stmt.addBatch();

            }

            stmt.executeBatch();
            stmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psRead, stmt, rs);
        }
    }


    /**
     * 程序入口
     *
     * @param args 计算日期参数
     */
    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments (day, statementId and timezone) and a parseable day;
        // otherwise it exits quietly.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeCashAddByHour().selectAndInsertMysql(args[0], args[1],args[2]);
    }
}
