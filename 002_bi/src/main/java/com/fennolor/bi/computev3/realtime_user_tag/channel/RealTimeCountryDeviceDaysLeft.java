/*
 * For a stat day dateStr, groups devices created 1 to 29 days earlier by creation day, channel,
 * platform and tag value. Only rows with non-zero platform, channel other than '0' and serverid 0
 * in the given timezone count. Each group's total is matched with how many of its devices appear
 * in realtime_activeuser on dateStr. The creation days are queried in windows of four, each window
 * opening a new read statement, and every result row is added to one insert batch. After all
 * windows, dateStr's old per-channel, per-platform rows for the timezone are deleted, then the
 * batch runs and is committed.
 */
package com.fennolor.bi.computev3.realtime_user_tag.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes, for each creation day from 1 to 29 days before dateStr, how many created devices were
 * active on dateStr.
 */
public class RealTimeCountryDeviceDaysLeft extends SQLBase{

    /**
     * Together with days, this only sets the number of windows, ceil(24 / 3.0) = 8; the four-day
     * window width is fixed in the loop.
     */
    private static final int SeqNum = 3;

    private static final int days = 24;

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_device_days_left";

    @Override
    public void selectAndInsertMysql(String dateStr, String statementId,String timeZone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", dateStr, statementId, timeZone);
        TimeUtil threadTimeUtil = new TimeUtil();
        PreparedStatement insert_statement = null;
        PreparedStatement query_statement = null;
        ResultSet query_result = null;
        try {
            // 日志取当天日志表
            String conditions = "";
            String statDate = dateStr.replaceAll("-","");
            if (is_multi_timezone.equals("true")) {
                // 当做查询日志表范围
                String logday_start = DateUtil.getFewDaysAgoString(dateStr, -1).replaceAll("-", "");
                String logday_end = DateUtil.getFewDaysAgoString(dateStr, 1).replaceAll("-", "");

                // 当做eventtime时间范围
                long eventtime_start = TimeUtil.strToTimestamp(dateStr + " 00:00:00", timeZone);
                long eventtime_end = TimeUtil.strToTimestamp(dateStr + " 23:59:59", timeZone);

                // The columns carry no alias because this text is used only inside the subquery
                // over realtime_activeuser.
                conditions = " logday >=" + logday_start + " and logday <=" + logday_end + " and eventtime >=" + eventtime_start + " and eventtime <=" + eventtime_end + " ";
            } else {
                // In single-timezone mode only the stat day's own logday is read.
                conditions = " logday = " + statDate + " ";
            }

            // 最后结果输出的表
            insert_statement = getMysqlStatement("insert into "+TABLE+" "
                    + "(day,timezone,serverid,channelid,platformid,createday,tagvalue,devicecreatenum,logindevicenum,device_days_left) "
                    + "values (?,?,0,?,?,?,?,?,?,?)");

            // 8 windows with start offsets 1, 5, 9, ..., 29 together cover creation days 1 through
            // 29 before dateStr.
            int resultSize = (int) Math.ceil(days / (double) SeqNum);
            int startidx = 0;
            int endidx = 0;
            String createday_start = null;
            String createday_end = null;
            for (int row = 0; row < resultSize; row++) {
                // 每次查询 4 天的注册日期
                startidx = 1 + row * 4;
                endidx = startidx + 3;
                // 最多取到 29 天前
                if(startidx > 29)
                    continue;

                // Only the last window is cut, from 29..32 down to the single day 29.
                if(endidx > 29)
                    endidx = 29;

                // A negative offset moves back in time, so createday_start is the later date and
                // createday_end the earlier. The SQL therefore uses createday_end as the lower
                // bound.
                createday_start = DateUtil.getFewDaysAgoString(dateStr, -startidx);
                createday_end = DateUtil.getFewDaysAgoString(dateStr, -endidx);

                // A new statement and result are opened each pass after the previous pair is
                // closed; the last pair is closed in finally.
                closeAllConnection(query_result, query_statement);
                query_statement = getMysqlReadStatement("" +
                        "select a.createday, a.tagvalue, a.newdevice, ifnull(b.leftdevice, 0), a.channel, a.platform from " +
                        "(select createday, channel, platform, tagvalue, count(distinct deviceid) as newdevice from tagtotalmaccreate " +
                        "where createday>='" + createday_end + "' and " +
                        "createday<='" + createday_start + "' and timezone=? and platform != 0 and " +
                        "serverid = 0 and channel != '0' group by createday, channel, platform, tagvalue)a " +
                        "left join" +
                        "(select a.mindt, a.channel, a.platform, a.tagvalue, count(distinct a.deviceid) leftdevice from " +
                        "(select distinct createday as mindt,deviceid,tagvalue,channel,platform from " +
                            "tagtotalmaccreate " +
                        "where createday>='" + createday_end + "' and createday<='" + createday_start + "' and timezone=? and serverid = 0 " +
                        "and channel != '0' and platform != 0)a " +
                        "inner join " +
                        "(select distinct deviceid from realtime_activeuser where " + conditions +") b " +
                        "on a.deviceid=b.deviceid " +
                        "group by a.mindt, a.channel, a.platform, a.tagvalue)b " +
                        "on a.createday = b.mindt and a.tagvalue= b.tagvalue and a.channel = b.channel and a.platform = b.platform " +
                        "order by a.createday");
                // Both placeholders take the timezone: the first filters the creation counts, the
                // second the devices checked for activity.
                query_statement.setString(1, timeZone);
                query_statement.setString(2, timeZone);

                query_result = query_statement.executeQuery();
                java.sql.Timestamp dayTimestamp = new java.sql.Timestamp(DateUtil.getDay(dateStr).getTime());
                while (query_result.next()) {
                    Integer usercreatenum = query_result.getInt(3);
                    // The left join with ifnull turns creation groups with no active devices into a
                    // count of 0.
                    Integer dayleftnum = query_result.getInt(4);
                    insert_statement.setTimestamp(1, dayTimestamp);
                    insert_statement.setString(2, timeZone);
                    // Columns 5 and 6 hold channel and platform and are bound as ints, though the
                    // query compares channel with the text '0'.
                    insert_statement.setInt(3, query_result.getInt(5));
                    insert_statement.setInt(4, query_result.getInt(6));
                    insert_statement.setString(5, query_result.getString(1));
                    insert_statement.setString(6, query_result.getString(2));
                    insert_statement.setInt(7, usercreatenum);
                    insert_statement.setInt(8, dayleftnum);
                    // The ratio is active over created, so 40 of 200 gives 0.2, passed through
                    // ComputeUtil.retainFourDecimal.
                    insert_statement.setFloat(9, ComputeUtil.retainFourDecimal(dayleftnum.floatValue() / usercreatenum.floatValue()));
                    insert_statement.addBatch();
                }
            }

            // 删除先于批量插入
            try (PreparedStatement delete_statement = insert_statement.getConnection().prepareStatement("delete from "+TABLE+" where day = '" + dateStr
                    + "' and timezone = ? and serverid = 0 and channelid != 0 and platformid != 0")) {
                // This delete runs on the insert connection before executeBatch, so old rows for
                // dateStr are removed before the new batch is written, and the commit below
                // follows both.
                delete_statement.setString(1, timeZone);
                delete_statement.executeUpdate();
            }
            insert_statement.executeBatch();
            insert_statement.getConnection().commit();
            LOGGER.info("end, useTime={}", threadTimeUtil.getTimeAndReset());
        } finally {
            // This also closes the query pair left open by the last window.
            closeAllConnection(insert_statement, query_statement, query_result);
        }
    }

    /*
     * 程序入口,args[0] 是查询的天数
     */
    public static void main(String[] args) throws Exception{
        // Runs only with three arguments and a day that DateUtil.getDay returns non-null for.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            RealTimeCountryDeviceDaysLeft test = new RealTimeCountryDeviceDaysLeft();
            test.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }

}
