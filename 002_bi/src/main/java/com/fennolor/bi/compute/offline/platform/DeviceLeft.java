/*
 * For one calculation day, counts per platform (server 0, channel '0') how many devices created on
 * each of a fixed list of earlier dates were active on that day, and stores one row per platform
 * and creation date in device_left. selectAndInsertMysql queues a delete of everything under that
 * logdate. It then walks the offsets in days: it derives each creation date, skips dates before
 * the open date, runs one count query and queues an insert per returned platform. A single
 * executeBatch and commit at the end send it all to MySQL.
 */
package com.fennolor.bi.compute.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 默认渠道下各平台设备在计算日期的留存数目（按设备创建日期统计）
 */
public class DeviceLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Offsets back from the calculation day: every day from 1 to 59, then 89 to 359 in steps of
     * 30, then 419 to 719 in steps of 60. For example, offset 1 means devices created the day
     * before.
     */
    private static final int[] days = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16,17, 18, 19, 20, 21, 22,23, 24,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,89,119,149,179,209,239,269,299,329,359,419,479,539,599,659,719};
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        try {
            st = getBigDataStatement(statementId);

            ps = getMysqlStatement("insert into device_left(logdate,serverid,channelid,platformid,createdate,remainnum) values (?,?,?,?,?,?)");
            // This table is keyed by logdate, the calculation day, so a rerun clears every
            // creation date for that day before reinserting.
            ps.addBatch("delete from device_left where logdate = '"+day+"' and serverid='0' and channelid='0' and platformid!='0'");

            for (int i = 0; i < days.length; i++) {
                String getTime = DateUtil.getFewDaysAgoString(day, -days[i]);
                // An offset whose creation date is before the open date adds no rows. The loop
                // goes on to the next offset instead of stopping.
                if(!DateUtil.isOpenedDate(getTime)){//是否开服时间
                    continue;
                }

                StringBuilder sqlBuilder = new StringBuilder();
                sqlBuilder.append("select a.platform,count(distinct a.deviceid) from ");
                sqlBuilder.append("(select distinct platform,deviceid from totalmaccreate where dt = '"+getTime+"' and platform != 0 and serverid = 0 and channel = '0')a ");
                sqlBuilder.append("left join (select distinct deviceid from dayuseractive where dt = '"+day+"')b on a.deviceid = b.deviceid ");
                sqlBuilder.append("where b.deviceid is not null group by a.platform");
                rs = st.executeQuery(sqlBuilder.toString());
                // Each row is one platform's count of devices created on getTime and active on
                // day. Platforms with no returning device yield no row.
                while (rs.next()) {
                    ps.setString(1, day);
                    ps.setString(2, "0");
                    ps.setString(3, "0");
                    ps.setString(4, rs.getString(1));
                    ps.setString(5, getTime);//设备创建日期
                    ps.setInt(6,rs.getInt(2));
                    ps.addBatch();
                }
            }
            // Nothing reaches MySQL before this point. The delete and every offset's inserts run
            // in the order queued, then commit.
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }finally {
            // Closes the statements and the result set held in rs whether the loop finished or
            // threw.
            closeAllConnection(ps, st, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly two arguments and a first argument that DateUtil.getDay turns into a
        // non-null value. Otherwise main does nothing.
        if(args.length == 2){
            if(DateUtil.getDay(args[0]) != null){
                DeviceLeft deviceLeft = new DeviceLeft();
                deviceLeft.selectAndInsertMysql(args[0], args[1]);
            }
        }
    }
}
