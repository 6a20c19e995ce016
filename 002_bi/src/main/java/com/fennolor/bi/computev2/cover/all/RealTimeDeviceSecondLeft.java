/*
 * Computes, per time zone, what share of the devices recorded in totalmaccreate on day d are also
 * found in dayuseractive on day dt, where d is DateUtil.getFewDaysAgoString(dt, -1). It writes the
 * result into realtime_mac_second_left, keyed on d. The spark path groups by tagvalue and passes
 * both result sets to ComputeUtil to fill UserDayLeftBean objects in uMap; the other path computes
 * one overall ratio itself. Both paths queue a delete of d's all-zero
 * serverid/channelid/platformid rows ahead of the inserts and commit once after the batch.
 */
package com.fennolor.bi.computev2.cover.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDeviceSecondLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String statementId, String timeZone) throws Exception {
        String methodSignature = ", day={}, statementId={}, timezone={}";
        LOGGER.info("start" + methodSignature, dt, statementId, timeZone);
        // Plain decimal text for the unquoted timezone literals below; non-numeric input throws
        // here.
        timeZone = new BigDecimal(timeZone).toPlainString();
        TimeUtil tu = new TimeUtil();
        Statement bigdataStatement = null;
        ResultSet st1 = null;
        ResultSet st2 = null;
        PreparedStatement mysqlSt = null;
        String d = DateUtil.getFewDaysAgoString(dt, -1);
        try {
            // Every query restricts totalmaccreate to platform 0, serverid 0 and channel '0',
            // matching the '0' serverid, channelid and platformid written out.
            if (ifornot_spark.equals("1")) {
                // spark
                String sql1 = "select tagvalue, count(distinct deviceid) from totalmaccreate where dt" +
                        " = '" + d + "' and timezone = " + timeZone +
                        " and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
                bigdataStatement = getBigDataStatement(statementId);
                st1 = bigdataStatement.executeQuery(sql1);
                Map<String, UserDayLeftBean> uMap = new HashMap<>();
                // st1 must be consumed here before sql2 runs, because executing another query on
                // the same JDBC Statement closes its current ResultSet.
                ComputeUtil.computeLeftUserCreateNum(st1, uMap);


                // Counts, per tag, the devices from d that also appear in dayuseractive on dt; the
                // distinct subqueries stop a device that was active several times from being
                // counted twice.
                String sql2 = "select a.tagvalue,count(distinct a.deviceid) from " +
                        "(select distinct tagvalue, deviceid from totalmaccreate where dt = '" + d + "' and " +
                        "timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0') as " +
                        "a inner join (select distinct deviceid from dayuseractive where dt = '" + dt +
                        "' and timezone = " + timeZone + ") as b on " +
                        "a.deviceid = b.deviceid group by a.tagvalue";
                st2 = bigdataStatement.executeQuery(sql2);
                ComputeUtil.computeLeftLoginUserNum(st2, uMap);
                mysqlSt = getMysqlStatement("insert into realtime_mac_second_left (day ,timezone, " +
                        "serverid, channelid, platformid, tagvalue, maccreatenum, loginmacnum, mac_second_left) " +
                        "values (?," + timeZone + ",?,?,?,?,?,?,?)");
                // Queued ahead of the insert rows, so the old rows for d are removed in the same
                // batch and commit.
                mysqlSt.addBatch("delete from realtime_mac_second_left where " +
                        "day = '" + d + "' and timezone = " + timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                // The day column holds d, the creation day, not the run day dt.
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(d).getTime());
                Set<Map.Entry<String, UserDayLeftBean>> set = uMap.entrySet();
                for (Map.Entry<String, UserDayLeftBean> entry : set) {
                    UserDayLeftBean bean = entry.getValue();
                    mysqlSt.setTimestamp(1, timeStamp);
                    mysqlSt.setString(2, "0");
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    // Each bean supplies the tag via getId, the two counts, and the ratio from
                    // getDayLeft, which is stored unchanged.
                    mysqlSt.setString(5, bean.getId());
                    mysqlSt.setInt(6, bean.getUserCreateNum());
                    mysqlSt.setInt(7, bean.getLoginUserNum());
                    mysqlSt.setFloat(8, bean.getDayLeft());
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            } else {
                bigdataStatement = getBigDataStatement(statementId);
                String sql1 = "select count(distinct deviceid) from totalmaccreate where dt = '" + d +
                        "' and timezone = " + timeZone + " and platform = 0 and serverid = 0 and channel = '0'";
                st1 = bigdataStatement.executeQuery(sql1);
                // If the query yields no row the count stays 0; with one row the loop keeps its
                // value.
                Integer userCreateCount = 0;
                while (st1.next()) {
                    userCreateCount = st1.getInt(1);
                }
                // Overall count of devices from d seen again on dt, without a tag split.
                String sql2 = "select count(distinct a.deviceid) from " +
                        "(select distinct deviceid from totalmaccreate where dt = '" + d + "' and " +
                        "timezone = " + timeZone + "" +
                        " and platform = 0 and serverid = 0 and channel = '0') as a " +
                        " inner join (select distinct deviceid from dayuseractive where dt = '" + dt + "' " +
                        "and timezone = " + timeZone + ") b " +
                        " on a.deviceid = b.deviceid";
                st2 = bigdataStatement.executeQuery(sql2);
                Integer loginCount = 0;
                while (st2.next()) {
                    loginCount = st2.getInt(1);
                }
                mysqlSt = getMysqlStatement("insert into realtime_mac_second_left (day, timezone, serverid, " +
                        "channelid, platformid, maccreatenum, loginmacnum, mac_second_left) " +
                        "values (?," + timeZone + ",?,?,?,?,?,?)");
                mysqlSt.addBatch("delete from realtime_mac_second_left where day = '" + d + "' and timezone = " + timeZone + " and serverid = '0' and channelid = '0' and platformid = '0'");
                Timestamp timeStamp = new Timestamp(DateUtil.getDay(d).getTime());
                // Skipping a zero creation count avoids dividing by zero; the queued delete still
                // runs, so d ends with no all-zero row.
                if (userCreateCount > 0) {
                    mysqlSt.setTimestamp(1, timeStamp);
                    mysqlSt.setString(2, "0");
                    mysqlSt.setString(3, "0");
                    mysqlSt.setString(4, "0");
                    mysqlSt.setInt(5, userCreateCount);
                    mysqlSt.setInt(6, loginCount);
                    // floatValue forces float division, e.g. 50 of 200 devices gives 0.25 instead
                    // of integer 0, and 1 of 3 gives 0.33333334 before it goes through
                    // ComputeUtil.retainFourDecimal.
                    float retDou = ComputeUtil.retainFourDecimal(loginCount.floatValue() / userCreateCount.intValue());
                    mysqlSt.setFloat(7, retDou);
                    mysqlSt.addBatch();
                }
                mysqlSt.executeBatch();
                mysqlSt.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlSt, bigdataStatement, st1, st2);
        }
    }

    /**
     * Needs exactly three arguments (date, statement id, time zone) and a date that
     * DateUtil.getDay accepts; otherwise nothing runs.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0])) {
                new RealTimeDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
