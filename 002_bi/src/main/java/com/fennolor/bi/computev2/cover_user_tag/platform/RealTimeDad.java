/*
 * Builds a running count of distinct active devices per platform and tag across day, in
 * five-minute buckets. Each device is counted once, at its earliest logtime in dayuseractive, and
 * only devices with a devicetag row between mOpenDate and day are included. When adid_deviceid_num
 * is set, devices listed in remove_deviceid_kudu are left out. A self-join adds up the per-bucket
 * counts, and then the old rows are deleted and the new ones inserted in one batch and one commit.
 */
package com.fennolor.bi.computev2.cover_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone)
            throws Exception {

        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Checked first because timezone is pasted into both the query and the insert template.
        timezone = requireNumeric(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement mysqlPst = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {

            String dev_join_sql = "";
            String dev_where_sql = "";
            // Both fragments are either added together or both left empty, which makes a left-join
            // anti-join.
            if(adid_deviceid_num != null){
                // The c conditions sit in the ON clause so that unmatched devices keep a null c
                // row instead of being dropped. The where fragment then keeps exactly those
                // unmatched devices.
                dev_join_sql = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid"
                    + " and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
                dev_where_sql = " and c.deviceid is null ";
            }
            stmt = getBigDataStatement(statementId);
            // The bucket is floor(seconds since midnight of day / 300). The a.quantum >= b.quantum
            // join sums all earlier buckets for the same platform and tag, and <=> treats two null
            // tags as equal. Only buckets that have a first login appear in the output.
            rs = stmt.executeQuery("with ta as (select floor((unix_timestamp(logtime)-unix_timestamp('"+ day +"','yyyy-MM-dd'))/300) as quantum,platform,"
                    +"tagvalue,count(distinct deviceid) as nums from (select min(logtime) as logtime, platform, b.tagvalue,"
                    +" a.deviceid from dayuseractive a inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b"
                    +" on a.deviceid = b.id" + dev_join_sql + " where a.dt = '" + day + "' and a.timezone = " + timezone
                    + dev_where_sql + " group by platform, b.tagvalue,"
                    + " a.deviceid) a group by quantum, platform, tagvalue)" +
                    " select a.quantum, a.platform, a.tagvalue, sum(b.nums) as cum" +
                    " from ta a join ta b on a.quantum >= b.quantum and a.tagvalue <=> b.tagvalue" +
                    " and a.platform = b.platform group by a.quantum, a.platform, a.tagvalue");
            mysqlPst = getMysqlStatement(
                    "insert into realtime_dad_tag (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?," + timezone + ",?,'0',"
                        + "'0',?,?,?)");
            // This clears the same scope the inserts fill, so a rerun for day and timezone
            // replaces its rows.
            mysqlPst.execute("delete from realtime_dad_tag where day = '"+ day +"' and timezone = " + timezone + " and channelid = '0'"
                    + " and platformid != '0' and serverid = '0' ");
            Timestamp dayT = new Timestamp(DateUtil.getDay(day).getTime());
            while (rs.next()) {
                mysqlPst.setTimestamp(1, dayT);
                mysqlPst.setString(2, DateUtil.formatQuantum(rs.getLong(1)));
                mysqlPst.setString(3, rs.getString(2));
                // A null tag from devicetag is stored as "Unknown".
                mysqlPst.setString(4, rs.getString(3) == null ? "Unknown" : rs.getString(3));
                mysqlPst.setInt(5, rs.getInt(4));
                mysqlPst.addBatch();
            }
            mysqlPst.executeBatch();
            mysqlPst.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs on every exit, and the arguments may still be null.
            closeAllConnection(mysqlPst,stmt,rs);
        }
    }

    /**
     * Lets NumberFormatException escape for anything BigDecimal rejects, and returns the string
     * unchanged.
     */
    private static String requireNumeric(String value) {
        new BigDecimal(value);
        return value;
    }

    public static void main(String[] args) throws Exception{
        // Exactly three arguments are needed, with a first argument that parses as a day.
        // Otherwise main exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
