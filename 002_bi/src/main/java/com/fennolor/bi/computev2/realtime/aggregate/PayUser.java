/*
 * Records, for one day and timezone, the users who appear in realtime_addcash but have no earlier
 * payuser row from mOpenDate on, along with their first serverid, platform and channel. The day's
 * payuser rows are deleted and rebuilt in one batch followed by one commit.
 */
package com.fennolor.bi.computev2.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成或者修改使用者下单信息
 */
public class PayUser extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String mDay, String mConfigId, String mTimezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", mDay, mConfigId, mTimezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insert_statement = null;
        ResultSet resultSet = null;
        try {
            String time_field;
            String date_condition;
            // Multi-timezone mode widens logday to the days either side of mDay, filters eventtime
            // to mDay's local bounds and orders by eventtime. Otherwise it takes logday equal to
            // mDay without dashes and orders by logtime.
            if (is_multi_timezone.equals("true")) {
                String beginDate = DateUtil.getFewDaysAgoString(mDay, -1).replaceAll("-", "");
                String endDate = DateUtil.getFewDaysAgoString(mDay, 1).replaceAll("-", "");
                long beginTime = TimeUtil.strToTimestamp(mDay + " 00:00:00", mTimezone);
                long endTime = TimeUtil.strToTimestamp(mDay + " 23:59:59", mTimezone);
                time_field = " eventtime ";
                date_condition = " logday >= " + beginDate + " and logday <= " + endDate
                        + " and eventtime >= " + beginTime + " and eventtime <= " + endTime + " ";
            } else {
                String logDay = mDay.replaceAll("-", "");
                time_field = " logtime ";
                date_condition = " logday = " + logDay + " ";
            }
            DateUtil.getFewDaysAgoString(mDay, -1).replaceAll("-", "");
            DateUtil.getFewDaysAgoString(mDay, 1).replaceAll("-", "");
            TimeUtil.strToTimestamp(mDay+" 00:00:00", mTimezone);
            TimeUtil.strToTimestamp(mDay+" 23:59:59", mTimezone);
            // group_concat lists each user's distinct values ordered by the time field, and
            // substring_index(..., ',', 1) keeps the first. Example: a user who pays on server s2
            // and later on s1 gets serverid s2. The ? placeholder limits prior payuser rows to
            // createday before mDay, so this day's own rows do not block the insert.
            insert_statement = getMysqlStatement("insert into payuser (createday, timezone, serverid, platform, " +
                    "channel, userid) "
                    + " (select '" + mDay + "', " + mTimezone + ", a.serverid, a.platform, a.channelid, a.userid from " +
                    " (select userid, substring_index(group_concat(distinct serverid order by " + time_field + "),',',1)" +
                    " as serverid, "
                    + " substring_index(group_concat(distinct platform order by " + time_field + "),',',1) as platform, "
                    + "substring_index(group_concat(distinct channelid order by " + time_field + "),',',1) as channelid from "
                    + "realtime_addcash where " + date_condition + " group by userid)a left join payuser b "
                    + "on a.userid = b.userid and b.createday >='" + mOpenDate + "' and b.createday < ? and b.timezone = " + mTimezone + " where b.userid is null)");
            // The delete of this day and timezone is queued ahead of the parameterized insert, so
            // the old rows go before the new ones are selected.
            insert_statement.addBatch("delete from payuser where createday = '" + mDay + "' and timezone = " + mTimezone);
            insert_statement.setString(1, mDay);
            insert_statement.addBatch();
            insert_statement.executeBatch();
            insert_statement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insert_statement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Fewer than two arguments logs an error. Two arguments do nothing, and only three
        // arguments with a valid day run the job.
        if (null == args || args.length < 2) {
            LOGGER.error("TotalUserCreate param error !");
            return;
        }
        if (args.length == 3) {
            if (null != DateUtil.getDay(args[0])) {
                new PayUser().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
