/*
 * Builds, for one day and timezone, an hour-by-hour running count of distinct active users per
 * platform and writes it to realtime_dau_total_by_hour. selectAndInsertMysql validates the
 * arguments and can exclude listed users. It then runs one big-data query for each hour from 0 to
 * 23, counting users seen up to that hour's last second. For each hour it queues a delete and then
 * the resulting inserts into a single MySQL batch, which is executed and committed at the end.
 */
package com.fennolor.bi.computev3.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时计算分小时统计
 */
public class RealTimeDauTotalByHour extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Zero-padding prefixes indexed by hour: entries 0–9 are "0" and the rest are empty, so hour 5
     * becomes "05" and hour 14 stays "14" in the time string.
     */
    private static final String[] hours = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        validateArguments(day, timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement stmt = null;
        int start = 0;
        int end = 23;
        try {
            String tableInner = "";
            String isNull = "";
            // When remove_userid is "true", the left join plus the "c.userid is null" filter keeps
            // only users with no usertype 1 row in remove_userid_kudu from mOpenDate on.
            if(remove_userid != null && remove_userid.equals("true")) {
                tableInner = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                isNull = " and c.userid is null ";
            }
            stmt = getBigDataStatement(statementId);
            Timestamp created = new Timestamp(DateUtil.getDay(day).getTime());
            ps = getMysqlStatement("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?," + timezone + ",?,0,0,?,?)");
            for(int i = start; i <= end; i++) {
                // Last second of hour i, e.g. i=7 gives "day 07:59:59", so each hour's count is
                // cumulative from midnight rather than for that hour alone.
                String time = day + " " + hours[i] + i + ":59:59";
                ResultSet rs = stmt.executeQuery("select a.platform, count(distinct a.userid) from dayuseractive a " +
                        tableInner +
                        " where a.dt = '" + day + "' and a.timezone = " + timezone + isNull +
                        " and a.logtime <= '" + time + "' group by a.platform");
                // Queued ahead of this hour's inserts so that a rerun replaces the hour's platform
                // rows (platformid != 0) instead of adding duplicates.
                ps.addBatch("delete from realtime_dau_total_by_hour where day = '" + day +"' and timezone = " + timezone + " and hour = " + i + " and serverid = 0 and channelid = 0 and platformid != 0");
                while (rs.next()) {
                    ps.setTimestamp(1, created);
                    ps.setInt(2, i);
                    ps.setInt(3, rs.getInt(1));
                    ps.setInt(4, rs.getInt(2));
                    ps.addBatch();
                }
                rs.close();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, stmt);
        }
    }

    /**
     * Throws if day is not an ISO yyyy-MM-dd date or timezone is not a number, so both have those
     * shapes before they are spliced into SQL text.
     */
    private static void validateArguments(String day, String timezone) {
        LocalDate.parse(day);
        new BigDecimal(timezone);
    }

    public static void main(String[] args) throws Exception{
        // With any other argument count, or a day that DateUtil.getDay cannot parse, nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeDauTotalByHour object = new RealTimeDauTotalByHour();
            object.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
