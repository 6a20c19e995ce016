/*
 * Reads one day's online-count samples, reduces them with ComputeUtil.getAcuMapByAll, and writes
 * each resulting key and value pair, with their integer quotient, as a MySQL row. In
 * multi-timezone mode, logtime is recomputed from eventtime shifted by the timezone in hours. The
 * partition range is widened there, and eventtime bounds trim it to the local day; otherwise only
 * the day's partition is read. All rows share one insert batch and one commit.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Acu extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        // 日志
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        // 变量
        PreparedStatement pInsert = null;
        Statement statement = null;
        ResultSet resultSet = null;

        try {
            String conditions = "";
            String colEventTime = "";
            if (is_multi_timezone.equals("true")) {

                // 时区的转换SQL
                colEventTime = " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone
                        + ") as String) as";

                // 根据时区扩大查询范围
                String dt = DateUtil.getFewDaysAgoString(day, -1);
                String nDay = DateUtil.getFewDaysAgoString(day, 1);

                // 起始的eventtime
                long eventtimeStart = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long eventtimeEnd = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

                // dt spans the day before through the day after, because a local day in another
                // timezone can fall across two partitions. The eventtime bounds then keep only
                // that local day, 00:00:00 to 23:59:59.
                conditions = " dt >= '" + dt + "' and dt <= '"+ nDay + "' " +
                        "and eventtime >=" + eventtimeStart + " and eventtime <=" + eventtimeEnd + " ";

            } else {
                // 对于强制配置为非多时区的游戏，不改变正常逻辑
                colEventTime = "";
                // Without multi-timezone mode, logtime is read as stored and only the day's
                // partition is scanned.
                conditions = " dt = '" + day + "' ";
            }



            statement = getBigDataStatement(statementId);

            // Columns come back in the order logtime, onlinenum, serverid, channel, sorted by
            // logtime, before the result set is passed to getAcuMapByAll.
            resultSet = statement.executeQuery("select " + colEventTime + " logtime,onlinenum,serverid,channel from onlinenum where " + conditions +" order by logtime");

            Map<Long, Long> map = ComputeUtil.getAcuMapByAll(resultSet);
            // logtime ,onlinenum,serverid,channel

            pInsert = getMysqlStatement("insert into acu (day,timezone,serverid,channelid,platformid,sumonlinenum,number,acu) values (?," + timezone + ",?,?,?,?,?,?)");

            pInsert.addBatch("delete from acu where day = '" + day + "' and serverid = 0 and channelid = 0 and platformid = 0 and timezone=" + timezone);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            int index;
            // Each map entry becomes one row, with key stored as sumonlinenum and value as number.
            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                Long key = entry.getKey();
                Long value = entry.getValue();
                index = 1;
                pInsert.setTimestamp(index++, ts);

                pInsert.setInt(index++, 0);
                pInsert.setInt(index++, 0);
                pInsert.setInt(index++, 0);
                pInsert.setLong(index++, key);
                pInsert.setLong(index++, value);
                // Integer division with a zero guard: key 1000 and value 3 store 333, and value 0
                // stores 0 rather than throwing ArithmeticException.
                pInsert.setLong(index++, value > 0 ? key/value : 0);
                pInsert.addBatch();

            }

            pInsert.executeBatch();

            pInsert.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pInsert, statement, resultSet);
        }
    }


    public static void main(String[] args) throws Exception {

        // Does nothing unless exactly three arguments are given and DateUtil.getDay accepts the
        // day.
        if(args.length == 3 && null != DateUtil.getDay(args[0])){
            Acu acu = new Acu();
            acu.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }

}
