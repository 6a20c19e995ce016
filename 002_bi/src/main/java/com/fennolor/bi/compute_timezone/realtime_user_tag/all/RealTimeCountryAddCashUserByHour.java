/*
 * Counts, for each local hour of the given day and each tag value, the distinct users with a
 * positive cashadd, and rewrites that day's rows for this timezone in
 * realtime_addcash_user_tag_by_hour. One read query groups by hour and tag,
 * RealTimeComputeUtil.getByHour turns the rows into UserResultObj entries, and one batch deletes
 * the old rows and inserts the new ones before a single commit. Unlike the daily count, this query
 * left-joins realtime_tag, so untagged users still give rows, with a null tagvalue.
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

public class RealTimeCountryAddCashUserByHour extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    private static final String TABLE = "realtime_addcash_user_tag_by_hour";


    @Override
    public void selectAndInsertMysql(String day, String ds, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, ds, timezone);

        TimeUtil time = new TimeUtil();
        PreparedStatement insert = null, select = null;
        ResultSet resultSet = null;

        // logday区间
        String bd = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        // The logday range reaches one day past each side of day, because the timezone's day can
        // cover two logday values; the eventtime bounds do the exact filtering.
        String ed = DateUtil.getFewDaysAgoString(day, +1).replaceAll("-", "");

        // 当前日期时区零点的时间戳
        long bts = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
        // 当前日期时区23:59:59的时间戳
        long ets = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);

        try {
            String sql;
            // 充值用户数
            sql = "select substring(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone + "-8)*60) minute),1,13) as hour, t.tagvalue, count(distinct a.userid) from realtime_addcash a left join realtime_tag t on a.userid = t.userid where a.logday >= " + bd + " and a.logday <= " + ed + " and a.eventtime >= " + bts + " and a.eventtime <= " + ets + " and a.cashadd > 0 group by hour, t.tagvalue";
            select = getMysqlReadStatement(sql);
            resultSet = select.executeQuery();
            // getByHour receives the rows together with day and returns the hour, tag value and
            // count that each insert below uses.
            List<UserResultObj> list = RealTimeComputeUtil.getByHour(resultSet, day);

            sql = "insert into " + TABLE + " (day,timezone,hour,serverid,channelid,platformid,tagvalue,addcash_user) values (?," + timezone + ",?,?,?,?,?,?)";
            insert = getMysqlStatement(sql);

            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            // The delete matches only rows whose three id columns are "0", the same fixed values
            // the inserts write.
            String delete = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
            // The delete is queued first in the batch, so hours that no longer appear are cleared
            // before the new rows go in; the plain insert has no duplicate-key clause and depends
            // on this.
            insert.addBatch(delete);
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
            // The delete and the inserts are committed together on the insert statement's
            // connection, while the select ran on a separate read statement.
            insert.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(select, insert, resultSet);
        }
    }

    /**
     * Runs only with exactly three arguments and a first argument that DateUtil.getDay accepts.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            RealTimeCountryAddCashUserByHour realTimeCountryAddcashUser = new RealTimeCountryAddCashUserByHour();
            realTimeCountryAddcashUser.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
