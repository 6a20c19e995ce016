/*
 * Sums cashadd per local hour of the given day and per tag value, then replaces that day's rows
 * for this timezone in realtime_cashadd_tag_by_hour. A grouped read query feeds
 * RealTimeComputeUtil.getByHour, which yields UserResultObj entries; one batch holds a delete
 * followed by the inserts, and a single commit closes it. The tag table is left-joined, so amounts
 * from untagged users appear under a null tagvalue, and events of any cashadd value are included.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserResultObj;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeCountryCashAddByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_cashadd_tag_by_hour";

    @Override
    public void selectAndInsertMysql(String day, String ds, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ds, timezone);

        TimeUtil time = new TimeUtil();
        PreparedStatement insert = null, select = null;
        ResultSet resultSet = null;

        // logday区间
        String bd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // The logday range extends one day beyond day in each direction, and eventtime narrows it
        // to the timezone's exact day.
        String ed = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");

        // 当前日期时区零点的时间戳
        long bts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // 当前日期时区23:59:59的时间戳
        long ets = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            String sql;
            // 充值金额
            sql = "select substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour, t.tagvalue, sum(a.cashadd) from realtime_addcash a left join realtime_tag t on a.userid = t.userid where a.logday >= " + bd + " and a.logday <= " + ed + " and a.eventtime >= " + bts + " and a.eventtime <= " + ets + " group by hour, t.tagvalue";
            select = getMysqlReadStatement(sql);
            resultSet = select.executeQuery();
            // getByHour also receives day, and its entries supply hour, tagvalue and res for the
            // inserts.
            List<UserResultObj> list = RealTimeComputeUtil.getByHour(resultSet, day);

            sql = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,tagvalue,cashadd) values (?," + timezone + ",?,?,?,?,?,?)";
            insert = getMysqlStatement(sql);

            // The delete is limited to this day, this timezone and rows whose id columns are "0",
            // matching what is inserted below.
            String delete = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
            // The delete goes first in the batch; the insert has no duplicate-key clause, so
            // without it a rerun would add a second set of hourly rows.
            insert.addBatch(delete);
            // The day column takes the date parsed from day, not the timezone-adjusted bounds.
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            for (UserResultObj r : list) {
                Integer hour = r.getHour();
                String tagvalue = r.getTagvalue();
                Integer res = r.getRes();
                insert.setTimestamp(1, ts);
                insert.setInt(2, hour);
                insert.setString(3, "0");
                insert.setString(4, "0");
                insert.setString(5, "0");
                insert.setString(6, tagvalue);
                insert.setInt(7, res);
                insert.addBatch();
            }
            insert.executeBatch();
            // The delete and inserts become visible together when the insert statement's
            // connection commits.
            insert.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(select, insert, resultSet);
        }
    }

    /**
     * Requires exactly three arguments and a first argument that DateUtil.getDay accepts;
     * otherwise it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryCashAddByHour realTimeCountryCashAddByHour = new RealTimeCountryCashAddByHour();
            realTimeCountryCashAddByHour.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }

}
