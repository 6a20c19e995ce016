/*
 * Counts, per server and for one timezone, the first-time payers of a cohort day who were still
 * active 4 days later, and stores them in MySQL. selectAndInsertMysql validates timezone, derives
 * the cohort date and queries cohort sizes and active members through one big-data statement.
 * ComputeUtil merges both into a map of UserDayLeftBean, which is batched into
 * firstpay_user_four_left and committed. main is the command-line entry point.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 首充用户4日留存
 **/
public class FirstPayUserFourLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * day is the activity date, and rows are dated with the cohort day preDay. The method exits
     * without work when preDay is before the open date.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // timezone is spliced into every SQL string, so it must be a plain number such as 8, -5 or
        // +5.5. A null value or text like UTC throws before any date check or query.
        if (timezone == null || !timezone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timezone);
        }
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement statement = null;
        Statement hiveStatement = null;
        ResultSet payResultSet = null;
        ResultSet loginResultSet = null;
        // The offset is 4 - 1 = 3 because the cohort day is day 1, which makes day the 4th.
        String preDay = DateUtil.getFewDaysAgoString(day, -(4 - 1));
        if (!DateUtil.isOpenedDate(preDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            hiveStatement = getBigDataStatement(statementId);
            // 每个服首充用户数
            String payUserSql = "select serverid,count(distinct userid) from payuser " +
                    "where dt= '" + preDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid != 0 and channel = '0' group by serverid order by serverid";
            // Counts distinct payers per non-zero server for platform 0 and channel '0'.
            payResultSet = hiveStatement.executeQuery(payUserSql);
            Map<String, UserDayLeftBean> retentionBeanMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(payResultSet, retentionBeanMap);

            String loginUserSql = "select a.serverid,count(distinct a.userid) from (select distinct serverid,userid " +
                    "from payuser where dt= '" + preDay + "' and timezone=" + timezone + " and platform = 0 " +
                    "and serverid != 0 and channel = '0') as a " +
                    "left join (select distinct userid from dayuseractive where dt = '" + day + "' and" +
                    " timezone=" + timezone + " and serverid != 0) b " +
                    "on a.userid = b.userid where b.userid is not null group by a.serverid";
            // Matching ignores serverid on the active side, so activity on any non-zero server
            // counts. Servers with no active payers produce no row.
            loginResultSet = hiveStatement.executeQuery(loginUserSql);
            // Fills in login counts on beans from the pay query, so the pay query must run before
            // this one.
            ComputeUtil.computeLeftLoginUserNum(loginResultSet, retentionBeanMap);

            String sqlinformation = "insert into firstpay_user_four_left (day,timezone,serverid,beforenum,afternum,firstpay_user_four_left)" +
                    " values (?," + timezone + ",?,?,?,?)";
            statement = getMysqlStatement(sqlinformation);
            String sqlDelete = "delete from firstpay_user_four_left where day = '" + preDay + "'" +
                    " and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "";
            // Queued ahead of the inserts so a rerun for this cohort day and timezone replaces
            // rows instead of duplicating them.
            statement.addBatch(sqlDelete);
            // Built once, so every row holds the cohort date rather than the run date.
            Timestamp dd = new Timestamp(DateUtil.getDay(preDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : retentionBeanMap.entrySet()) {
                UserDayLeftBean retentionBean = entry.getValue();
                statement.setTimestamp(1, dd);
                statement.setString(2, retentionBean.getId());

                statement.setInt(3, retentionBean.getUserCreateNum());
                statement.setInt(4, retentionBean.getLoginUserNum());
                statement.setFloat(5, retentionBean.getDayLeft());

                statement.addBatch();
            }
            statement.executeBatch();
            statement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes every resource whether the run succeeds or throws.
            closeAllConnection(statement, hiveStatement, payResultSet, loginResultSet);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires day, statementId and timezone, and returns silently if the count is wrong or
        // the day cannot be parsed.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new FirstPayUserFourLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
