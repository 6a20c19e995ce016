/*
 * Computes a per-server retention figure for characters created two days before the given day,
 * counting those active on the given day, and stores it in user_third_left. When the creation day
 * is earlier than the open date, it exits before touching any statement. Otherwise a per-server
 * creator count and a per-server count of creators active on day are both merged into one map by
 * ComputeUtil. The map's entries become the rows of a batch that first deletes the creation day's
 * earlier rows and is then committed.
 */
package com.fennolor.bi.computev2.offline.server;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();
        requireNumericTimezone(timezone);

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        Statement bigDataStatement2 = null;
        ResultSet resultSet1 = null;
        ResultSet resultSet2 = null;

        // With day as D, createDay is D-2, and only activity on D is checked.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);
        // Checked outside the try block, so the early return has nothing to clean up.
        if(!DateUtil.isOpenedDate(createDay)) {
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }
        try {
            // Both queries run on this one statement. Each result is consumed by ComputeUtil
            // before the next executeQuery, which matters because a new executeQuery on a
            // statement closes that statement's previous result set.
            bigDataStatement2 = getBigDataStatement(statementId);
            // 每个服的创角id数
            resultSet1 = bigDataStatement2.executeQuery("select serverid,count(distinct userid) from totalusercreate where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid");
            Map<String, UserDayLeftBean> baseMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(resultSet1, baseMap);

            // 某一段时间后的留存id数
            resultSet2 = bigDataStatement2.executeQuery("select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from totalusercreate where dt = '" + createDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a left join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + ") b on a.userid = b.userid and a.serverid = b.serverid where b.userid is not null group by a.serverid");
            ComputeUtil.computeLeftLoginUserNum(resultSet2, baseMap);

            mysqlStatement = getMysqlStatement("insert into user_third_left (day,timezone,serverid,usercreatenum,loginusernum,user_third_left) values (?," + timezone + ",?,?,?,?)");
            // Queued ahead of the inserts, so a rerun for the same creation day and timezone
            // replaces the earlier rows.
            mysqlStatement.addBatch("delete from user_third_left where day = '" + createDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'");

            // Rows are stamped with the creation day, which matches the delete.
            Timestamp mysqlDay = new Timestamp(DateUtil.getDay(createDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> map : baseMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = map.getValue();
                mysqlStatement.setTimestamp(1, mysqlDay);
                mysqlStatement.setString(2, userDayLeftBean.getId());
                mysqlStatement.setInt(3, userDayLeftBean.getUserCreateNum());
                mysqlStatement.setInt(4, userDayLeftBean.getLoginUserNum());
                mysqlStatement.setFloat(5, userDayLeftBean.getDayLeft());

                mysqlStatement.addBatch();
            }

            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, bigDataStatement2, resultSet1, resultSet2);
        }
    }

    private static void requireNumericTimezone(String timezone) {
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException | NullPointerException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a first argument that parses as a day.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
