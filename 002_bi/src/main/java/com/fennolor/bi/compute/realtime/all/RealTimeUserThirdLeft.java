/*
 * Computes three-day retention for the whole game, with server, channel and platform all written
 * as '0'. The base is users whose first creation falls on the cohort day; the login count is how
 * many of them show up in realtime_activeuser on the given day. After both reads, the row for that
 * cohort day is deleted and rewritten with the two counts and their ratio. Delete and insert share
 * the insert statement's connection and a single commit.
 */
package com.fennolor.bi.compute.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_third_left";

    /**
     * 统计2天前新增用户在当天的登录人数及3日留存，写入MySQL。
     * @param day 统计日期
     * @param statementId 仅用于日志
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId) throws Exception {
        LOGGER.info("start, day={}, statementId={}", day, statementId);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPr = null;
        PreparedStatement selectCreateUserPr = null;
        PreparedStatement selectloginUserPr = null;
        ResultSet createUserRs = null;
        ResultSet loginUserRs = null;
        //  创造角色日期
        String createday =  DateUtil.getFewDaysAgoString(day, -2);
        //  当天日期
        String logday = day.replaceAll("-", "");
        try {
            // Counts users whose first creation is on the creation day. Anyone
            // with an earlier creation row is excluded by the anti-join.
            selectCreateUserPr = getMysqlReadStatement("select count(distinct t.userid) from totalusercreate t left join totalusercreate b on t.userid = b.userid  and b.createDay < ? where t.createDay = ? and b.userid is null");
            // Both placeholders carry createday: the lower bound for earlier creations equals the
            // cohort day itself.
            selectCreateUserPr.setString(1, createday);
            selectCreateUserPr.setString(2, createday);
            createUserRs = selectCreateUserPr.executeQuery();
            Integer userCreateNum = 0;
            // An aggregate with no GROUP BY returns one row, so the loop assigns once; if nothing
            // came back, the count stays 0.
            while (createUserRs.next()) {
                userCreateNum = createUserRs.getInt(1);
            }
            // Join b must match a creation row on createday and join c must find none earlier. The
            // query therefore counts distinct users active on logday who first appeared on the
            // cohort day.
            StringBuilder sql = new StringBuilder();
            sql.append("select count(distinct a.userid) from realtime_activeuser a ");
            sql.append("left join totalusercreate b on a.userid = b.userid and b.createDay = ? ");
            sql.append("left join totalusercreate c on c.userid = b.userid and c.createDay < ? ");
            sql.append("where a.logday = ? ");
            sql.append("and b.userid is not null and c.userid is null");

            selectloginUserPr = getMysqlReadStatement(sql.toString());
            selectloginUserPr.setString(1, createday);
            selectloginUserPr.setString(2, createday);
            selectloginUserPr.setString(3, logday);

            loginUserRs = selectloginUserPr.executeQuery();
            Integer loginNum = 0;
            while (loginUserRs.next()) {
                loginNum = loginUserRs.getInt(1);
            }
            insertPr = getMysqlStatement("insert into " + TABLE + " (day,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?,?,?,?,?,?,?)");
            // The delete runs before the insert, and both are committed together, so rerunning the
            // same day leaves one row.
            try (PreparedStatement deletePr = insertPr.getConnection().prepareStatement("delete from " + TABLE + " where day = ? and serverid = '0' and channelid = '0' and platformid = '0'")) {
                deletePr.setString(1, createday);
                deletePr.executeUpdate();
            }
            // Dated by the cohort day rather than day, so the row keyed here is the one the delete
            // above removed.
            insertPr.setTimestamp(1, new Timestamp(DateUtil.getDay(createday).getTime()));
            insertPr.setString(2, "0");
            insertPr.setString(3, "0");
            insertPr.setString(4, "0");
            insertPr.setInt(5, userCreateNum);
            insertPr.setInt(6, loginNum);
            // A zero base would give NaN from float division, so 0 is stored. Otherwise, for
            // example, 45 logins of 150 created gives 0.3, computed in float because of the cast,
            // and then passed through ComputeUtil.retainFourDecimal.
            if (userCreateNum == 0)
                insertPr.setFloat(7, 0f);
            else
                insertPr.setFloat(7, ComputeUtil.retainFourDecimal(loginNum / (float) userCreateNum));
            insertPr.addBatch();
            insertPr.executeBatch();
            insertPr.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // The delete statement is already closed by try-with-resources; the remaining
            // statements and result sets are released here whether or not the body threw.
            closeAllConnection(insertPr, selectCreateUserPr, selectloginUserPr, createUserRs, loginUserRs);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires two arguments with a parseable date first; otherwise it returns without doing
        // anything.
        if (args.length != 2 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new RealTimeUserThirdLeft().selectAndInsertMysql(args[0], args[1]);
    }
}
