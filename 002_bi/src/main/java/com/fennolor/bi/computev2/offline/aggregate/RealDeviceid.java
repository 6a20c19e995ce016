/*
 * Maps each device id seen in registration and activation logs to a shared real device id,
 * grouping devices that report the same identifier, and exports each day's newly mapped devices to
 * MySQL. selectAndInsertMysql decides how many days to process and calls doCompute for each in
 * turn. doCompute may reset partitions, then runs computeExisted and computeNew in a fixed
 * sequence over six identifier columns. Each step inserts only devices not yet mapped in any
 * partition up to that day, so the order of the steps decides which real device id a device
 * receives.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealDeviceid extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        // When day is the current date in the timezone, only that day is computed. client_days is
        // an inherited field, so the value "1" stays set for later calls on the same object.
        // timezone must parse as an int, or Integer.parseInt throws NumberFormatException here.
        if (DateUtil.getNowTimeForTimezone("yyyy-MM-dd", Integer.parseInt(timezone)).equals(day)) {
            client_days = "1";
        }
        // Offsets run from 1-client_days up to 0, one doCompute per offset: with client_days "3"
        // they are -2, -1 and 0. A value of 0 or less leaves the loop empty.
        for (int i=1-Integer.parseInt(client_days); i<=0; ++i) {
            String computeDay = DateUtil.getFewDaysAgoString(day, i);
            doCompute(computeDay, statementId, timezone);
        }

        LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
    }

    public void doCompute(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement statementHbase = null;
        PreparedStatement psMysql = null;
        ResultSet rsHbase1 = null;
        try {
            String historyDay = DateUtil.getFewDaysAgoString(day, 1);

            statementHbase = getBigDataStatement(statementId);
            // For any day other than the current date, the partitions for day and historyDay are
            // overwritten from the fixed partition named in the query, so this run's inserts start
            // from a reset state. On the current date the partition keeps rows from earlier runs,
            // and because every step skips devices already present up to day, those devices keep
            // their earlier mapping.
            if (!DateUtil.getNowTimeForTimezone("yyyy-MM-dd", Integer.parseInt(timezone)).equals(day)) {
                String hbaseSql1 = "insert overwrite table realdeviceid partition (dt = '" + day +
                        "') select nowdeviceid, realdeviceid, imei, oaid, androidid, idfa, caid1, caid2, platform from realdeviceid where dt = '1970-01-01'";
                statementHbase.execute(hbaseSql1);
                String hbaseSql2 = "insert overwrite table realdeviceid partition (dt = '" + historyDay +
                        "') select nowdeviceid, realdeviceid, imei, oaid, androidid, idfa, caid1, caid2, platform from realdeviceid where dt = '1970-01-01'";
                statementHbase.execute(hbaseSql2);
            }

            // The list order sets priority: in the first pass a device is tied to an existing real
            // device id through the first column in this order that matches.
            List<String> param = new ArrayList<String>();
            param.add("imei");
            param.add("oaid");
            param.add("androidid");
            param.add("idfa");
            param.add("caid1");
            param.add("caid2");
            // First pass: attach the day's unmapped devices to real device ids that already exist
            // for an identifier value.
            for (String column : param) {
                computeExisted(statementHbase, day, column);
            }
            // Second pass, per column: computeNew makes the earliest unmapped device of each
            // identifier value its own real device id, and computeExisted then links the other
            // devices sharing that value to it. Example: unknown devices D1 and D2 report the same
            // oaid, with D1 seen earlier. computeNew inserts (D1, D1), and computeExisted then
            // inserts (D2, D1).
            for (String column : param) {
                computeNew(statementHbase, day, column);
                computeExisted(statementHbase, day, column);
            }
            // Every device still unmapped, including those whose identifiers are all empty,
            // becomes its own real device id.
            computeNew(statementHbase, day);

            // Exports one row per nowdeviceid from the day's partition, only for devices with no
            // row in an earlier partition, keeping the smallest realdeviceid when several rows
            // exist.
            String sql1 = "select nowdeviceid, realdeviceid, imei, oaid, androidid, idfa, " +
                "caid1, caid2, platform from (select *, row_number() over (partition by nowdeviceid order by realdeviceid) as rn from " +
                "(select a.* from (select * from realdeviceid where dt = '" +  day + "')a left join (select * from realdeviceid where dt < '" + day +"')b " +
                "on a.nowdeviceid = b.nowdeviceid where b.nowdeviceid is null)a)a where rn =1";
            rsHbase1 = statementHbase.executeQuery(sql1);
            // day is written into the SQL text. The nine placeholders follow the select columns,
            // with platform read as an int.
            String sql2 = "insert into realdeviceid (day, nowdeviceid, realdeviceid, imei, oaid, androidid, idfa, caid1, caid2, platform) values " +
                    "('" + day + "',?,?,?,?,?,?,?,?,?)";
            psMysql = getMysqlStatement(sql2);

            // For the current date only that day's MySQL rows are removed; for any other day, rows
            // for that day and every later day are removed.
            String sql3 = "delete from realdeviceid where day = '" + day + "'";
            if (!DateUtil.getNowTimeForTimezone("yyyy-MM-dd", Integer.parseInt(timezone)).equals(day)) {
                sql3 = "delete from realdeviceid where day >= '" + day + "'";
            }
            psMysql.execute(sql3);
            while (rsHbase1.next()) {
                psMysql.setString(1, rsHbase1.getString(1));
                psMysql.setString(2, rsHbase1.getString(2));
                psMysql.setString(3, rsHbase1.getString(3));
                psMysql.setString(4, rsHbase1.getString(4));
                psMysql.setString(5, rsHbase1.getString(5));
                psMysql.setString(6, rsHbase1.getString(6));
                psMysql.setString(7, rsHbase1.getString(7));
                psMysql.setString(8, rsHbase1.getString(8));
                psMysql.setInt(9, rsHbase1.getInt(9));
                psMysql.addBatch();
            }
            psMysql.executeBatch();
            Connection connection = psMysql.getConnection();
            connection.commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(psMysql, statementHbase, rsHbase1);
        }
    }

    /**
     * Gathers the day's rows from three log tables (stepcode 1000 or registerStepcode) whose given
     * column holds a value outside the excluded list, and keeps each device's earliest row by
     * logtime. It drops devices already in realdeviceid up to day and joins the rest to one
     * realdeviceid row per value of that column. Each match is inserted with the device's own id
     * and platform but the identifiers of the matched row. A null column value fails the not in
     * test, so those rows are left out; nulls in the other columns become empty strings.
     */
    public void computeExisted(Statement statement, String day, String column) throws Exception {
        /*
         *
         * 计算realdeviceid和deviceid的关系并插入表
         * */
        String hbaseSql1 = "insert into table realdeviceid partition (dt = '" + day +
                "') " +
                "select a.deviceid, b.realdeviceid, b.imei, b.oaid, b.androidid, b.idfa, b.caid1, b.caid2, a.platform from (select a.* from " +
                "(select deviceid, ifnull(imei, '') as imei, ifnull(oaid, '') as oaid, ifnull(androidid, '') as androidid, " +
                "ifnull(idfa, '') as idfa, ifnull(caid1, '') as caid1, ifnull(caid2, '') as caid2, platform " +
                "from (select deviceid, imei, oaid, androidid, idfa, caid1, caid2, platform, " +
                "row_number() over (partition by deviceid order by logtime) as rn " +
                "from (select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from daysteplogreport_kudu " +
                "where dt ='" + day + "' and stepcode in ('1000', '" + registerStepcode + "') " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000') " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from steplogreport " +
                "where dt ='" + day + "' and stepcode = '" + registerStepcode + "' " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000') " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from deviceactive " +
                "where dt ='" + day + "' and stepcode = '1000' " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000'))a)a where rn = 1)a left join (select * from realdeviceid where dt <= '" + day + "')b " +
                "on a.deviceid = b.nowdeviceid where b.nowdeviceid is null)a " +
                "inner join (select realdeviceid, imei, oaid, androidid, idfa, caid1, caid2 from (select realdeviceid, imei, oaid, androidid, " +
                "idfa, caid1, caid2, row_number() over (partition by " + column + " order by " +column+") as rn " +
                "from realdeviceid where dt <= '" + day + "' and " + column + " != '')a where rn = 1)b on a." +column+" = b." +column;

        // On the realdeviceid side, row_number orders by the same column it partitions on, so the
        // query does not fix which row represents an identifier value.
        statement.execute(hbaseSql1);
    }

    /**
     * Uses the same filtered source and takes each device's earliest row, then drops devices
     * already mapped up to day. Among the rest it keeps only the earliest device by logtime for
     * each value of the column and inserts that device as its own real device id. Other devices
     * with that value are left for the computeExisted call that follows.
     */
    public void computeNew(Statement statement, String day, String column) throws Exception {
        String hbaseSql1 = "insert into table realdeviceid partition (dt = '" + day +
                "') " +
                "select deviceid, deviceid, imei, oaid, androidid, idfa, caid1, caid2, platform " +
                "from (select a.deviceid, a.imei, a.oaid, a.androidid, a.idfa, a.caid1, a.caid2, a.platform, " +
                "row_number() over (partition by a."+column+" order by a.logtime) as rn " +
                "from (select deviceid, ifnull(imei, '') as imei, ifnull(oaid, '') as oaid, ifnull(androidid, '') as androidid, " +
                "ifnull(idfa, '') as idfa, ifnull(caid1, '') as caid1, ifnull(caid2, '') as caid2, logtime, platform from " +
                "(select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform, " +
                "row_number() over (partition by deviceid order by logtime) as rn " +
                "from (select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from daysteplogreport_kudu " +
                "where dt ='" + day + "' and stepcode in ('1000', '" + registerStepcode + "') " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000') " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from steplogreport " +
                "where dt ='" + day + "' and stepcode = '" + registerStepcode + "' " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000') " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from deviceactive " +
                "where dt ='" + day + "' and stepcode = '1000' " +
                "and " + column + " not in ('', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', '00000000-0000-0000-0000-000000000000', " +
                "'0000000000000000'))a)a where rn = 1)a left join (select distinct nowdeviceid from realdeviceid where dt <= '" + day + "')b " +
                "on a.deviceid = b.nowdeviceid where b.nowdeviceid is null)a where rn =1";
        // Devices whose column is empty or excluded never reach this insert. They wait for a later
        // column or for the final computeNew.
        statement.execute(hbaseSql1);
    }

    /**
     * Same source without the identifier filter, so each remaining unmapped device of the day is
     * inserted once, from its earliest row, as its own real device id.
     */
    public void computeNew(Statement statement, String day) throws Exception {
        /*
         *
         * 计算无imei的deviceid并插入表
         * */
        String hbaseSql1 = "insert into table realdeviceid partition (dt = '" + day +
                "') " +
                "select a.deviceid, a.deviceid, a.imei, a.oaid, a.androidid, a.idfa, a.caid1, a.caid2, a.platform " +
                "from (select deviceid, ifnull(imei, '') as imei, ifnull(oaid, '') as oaid, " +
                "ifnull(androidid, '') as androidid, ifnull(idfa, '') as idfa, ifnull(caid1, '') as caid1, " +
                "ifnull(caid2, '') as caid2, platform from (select deviceid, imei, oaid, androidid, idfa, caid1, caid2, platform, " +
                "row_number() over (partition by deviceid order by logtime) as rn " +
                "from (select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from daysteplogreport_kudu " +
                "where dt ='" + day + "' and stepcode in ('1000', '" + registerStepcode + "') " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from steplogreport " +
                "where dt ='" + day + "' and stepcode = '" + registerStepcode + "' " +
                "union all select deviceid, imei, oaid, androidid, idfa, caid1, caid2, logtime, platform from deviceactive " +
                "where dt ='" + day + "' and stepcode = '1000' " +
                ")a)a where rn = 1)a left join (select distinct nowdeviceid from realdeviceid where dt <= '" + day + "')b on a.deviceid = b.nowdeviceid where b.nowdeviceid is null";
        statement.execute(hbaseSql1);
    }

    public static void main(String[] args) throws Exception {
        // Same argument check as the other jobs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new RealDeviceid().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
