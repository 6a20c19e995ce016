/*
 * Tags each user active on the given day who has no realtime_tag row yet with the country of their
 * earliest login IP other than 0.0.0.0. One query reads users and IPs. IpUtil maps each IP to a
 * country, and the rows are batch-inserted with the day and committed. The finally block closes
 * the statements and result set either way.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.IpUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// 用户国家细分
public class UserCountryDetails extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private static final String TABLE = "realtime_tag";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement readStatement = null;
        PreparedStatement writeStatement = null;
        ResultSet resultSet = null;
        // The neighbouring dates, with dashes removed to match the numeric logday comparison,
        // widen the logday filter so that events on the local day in timeZone that carry an
        // adjacent logday are still read.
        String previousDay = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
        String nextDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
        // These are local midnight and 23:59:59 of day in timeZone; this eventtime range, not
        // logday, is what bounds the day.
        long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
        long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
        try {
            // For each user, distinct IPs are concatenated in eventtime order and substring_index
            // keeps the first, the earliest. The left join with the null check keeps only users
            // absent from realtime_tag, so a rerun adds no duplicates and leaves existing tags as
            // they are.
            readStatement = getMysqlReadStatement("select a.userid, a.loginip from (select substring_index(group_concat(distinct loginip order by eventtime),',',1) as loginip,userid from realtime_activeuser where logday >=" + previousDay + " and logday <= " + nextDay + " and eventtime >= " + beginTimestamp + " and eventtime <= " + endTimestamp + "  and loginip != '0.0.0.0' group by userid) a left join realtime_tag b on a.userid=b.userid where b.userid is null");
            resultSet = readStatement.executeQuery();
            writeStatement = getMysqlStatement("insert into " + TABLE + " (userid,tagvalue,day) values (?,?,?)");
            while (resultSet.next()) {
                writeStatement.setString(1, resultSet.getString(1));
                writeStatement.setString(2, IpUtil.instance().getCountryByIp(resultSet.getString(2)));
                writeStatement.setString(3, day);
                writeStatement.addBatch();
            }
            writeStatement.executeBatch();
            writeStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(readStatement, writeStatement, resultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        UserCountryDetails task = new UserCountryDetails();
        task.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
