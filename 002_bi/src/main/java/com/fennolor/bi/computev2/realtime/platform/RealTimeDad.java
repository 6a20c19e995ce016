/*
 * Counts distinct active devices per platform in five-minute buckets of one day and rewrites that
 * day's platform rows in realtime_dad. selectAndInsertMysql reduces realtime_activeuser to each
 * device's earliest event per platform and optionally drops devices listed in remove_deviceid. It
 * then counts devices per bucket and platform, deletes the old platform rows for the day and zone,
 * and batch-inserts the new ones. insertOfflineTable is separate: it reads the daily per-platform
 * sums of realtime_dau and realtime_dad and rewrites the platform rows of the dau table, so its
 * output reflects whatever both realtime tables hold when it runs.
 */
package com.fennolor.bi.computev2.realtime.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 5分钟粒度平台活跃统计-整体 dad 独立设备活跃
 */
public class RealTimeDad extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_dad";

    /**
     * 获取平台--5分钟粒度独立活跃设备数
     *
     * @param day  计算日期
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        PreparedStatement psRead = null;
        ResultSet rs = null;
        String column = " date_add(from_unixtime(floor(eventtime/300)*300)," +
                "interval ((" + timeZone + "-8)*60) minute) as fiveMinute ";
        try {
            String myDeviceid = "";
            String myWhere = "";
            // When adid_deviceid_num is set, the left join plus the null check on c.deviceid
            // exclude devices listed in remove_deviceid with devicetype 1 and a day on or after
            // mOpenDate.
            if (adid_deviceid_num != null) {
                myDeviceid = " left join remove_deviceid c on a.deviceid = c.deviceid and c.day >= '"
                        + mOpenDate + "' and c.devicetype = 1 ";
                myWhere = " where c.deviceid is null ";
            }
            String where;
            if (is_multi_timezone.equals("true")) {
                String logDayEnd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
                String logDayBegin = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
                //eventtime
                //  需要根据时区转换时间戳 startTime和endTime
                //  时间戳是格式化所执行时区的 起止时间
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);

                where = " logday >=" + logDayEnd + " and logday <=" +
                        logDayBegin + " and eventtime >=" + startTime + " and eventtime <=" +
                        endTime + " ";
            } else {
                String logDay = day.replaceAll("-", "");
                where = " logday = " + logDay + " ";
            }
            // Taking min(eventtime) per device and platform places each device only in the bucket
            // of its first event. A device seen at 08:03 and 09:10 adds one to the 08:00 bucket
            // only, so a platform's buckets add up to the day's distinct devices.
            String sql = "select  " + column + ", platform, count(distinct a.deviceid) from " +
                         "(select min(eventtime) as eventtime, platform, deviceid from " +
                    "realtime_activeuser where "
                    + where + " group by deviceid, platform)a"
                    + myDeviceid + myWhere
                    + " group by fiveMinute,platform";
            psRead = getMysqlReadStatement(sql);
            rs = psRead.executeQuery();

            stmt = getMysqlStatement("insert into realtime_dad " +
                    "(day, timezone, time, serverid, channelid, platformid, dad)" +
                    " values (?," + timeZone + ",?,0,0,?,?)");

            // Deletes the day's platform rows for this zone first so a rerun replaces them;
            // platformid '0' rows stay.
            stmt.execute("delete from realtime_dad where day = '" + day
                    + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());

            while (rs.next()) {
                stmt.setTimestamp(1, ts);
                // HH:mm is taken from positions 11 to 15 of the rendered bucket time.
                stmt.setString(2, rs.getString(1).substring(11, 16));
                stmt.setString(3, rs.getString(2));
                stmt.setInt(4, rs.getInt(3));
                stmt.addBatch();
            }

            stmt.executeBatch();
            stmt.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psRead, stmt, rs);
        }
    }


    public void insertOfflineTable(String day, String timeZone) throws Exception {
        PreparedStatement stmt = null;
        PreparedStatement psRead1 = null ;
        PreparedStatement psRead2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;


        try {
            Map<String, ThreeStringAndTowIntegerBean> statMap = new HashMap<>();
            psRead1 = getMysqlReadStatement(" select platformid, sum(dau) " +
                    "from realtime_dau where day = '" + day + "' and timezone = " + timeZone
                    + " and serverid = 0 and channelid ='0' and platformid != 0 group by platformid");

            rs1 = psRead1.executeQuery();

            psRead2 = getMysqlReadStatement(" select platformid, sum(dad) " +
                    "from realtime_dad where day = '" + day + "' and timezone = " + timeZone
                    + " and serverid = 0 and channelid ='0' and platformid != 0 group by platformid");

            rs2 = psRead2.executeQuery();

            // The dau and dad results are merged by platformid: a platform in either result gets
            // one bean, with num1 holding its dau sum and num2 its dad sum. A platform missing
            // from one query keeps the bean's default for that number.
            while(rs1.next()) {
                String platformid = rs1.getString(1);
                int dau = rs1.getInt(2);
                statMap.computeIfAbsent(platformid, platformid1->new ThreeStringAndTowIntegerBean())
                        .setNum1(dau);
            }

            while(rs2.next()) {
                String platformid = rs2.getString(1);
                int dad = rs2.getInt(2);
                statMap.computeIfAbsent(platformid, platformid1->new ThreeStringAndTowIntegerBean())
                        .setNum2(dad);
            }

            stmt = getMysqlStatement("insert into dau " +
                    "(startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau,dad) values (?,?," + timeZone +
                    ",?,'0','0',?,?,?)");

            // Clears every non-zero platform row whose endday is this day in this zone. Each
            // platform is then inserted with day as both startday and endday and an empty
            // tagvalue.
            stmt.execute("delete from dau where endday = '" + day
                    + "'" + " and platformid != '0'" + " and timezone=" + timeZone);

            for(Map.Entry<String, ThreeStringAndTowIntegerBean> entry :  statMap.entrySet()){

                stmt.setString(1, day);
                stmt.setString(2, day);
                stmt.setString(3, "");
                stmt.setString(4, entry.getKey());
                stmt.setInt(5, entry.getValue().getNum1());
                stmt.setInt(6, entry.getValue().getNum2());
                stmt.addBatch();
            }
            stmt.executeBatch();
            stmt.getConnection().commit();
        } finally {
            closeAllConnection(stmt,psRead1,psRead2,rs1,rs2);
        }
    }

    /**
     * Only the realtime step runs from here; main does not call insertOfflineTable. It returns
     * without work unless given three arguments with a parseable day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeDad().selectAndInsertMysql(args[0], args[1],args[2]);
    }
}
