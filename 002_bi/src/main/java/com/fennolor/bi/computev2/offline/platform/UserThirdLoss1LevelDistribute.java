/*
 * Builds a per-platform distribution of the highest role level reached on the creation day, for
 * users created three days before the run day who were not active on any of the next three days.
 * The result is stored in user_third_loss_1_level_distribute. One query joins the day's created
 * users with their maximum level from role logins and level-ups. Each active-day query then strips
 * returning users from that map. ComputeUtil turns the remaining user-to-level map into counts
 * keyed by platform and level, and these are written in a batch headed by a delete of the day's
 * earlier rows.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserThirdLoss1LevelDistribute extends SQLBase  {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    private int beforeDay = 3;

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement insertStatement = null;
        Statement statement = null;
        ResultSet rs1 = null;
        String valueDay = DateUtil.getFewDaysAgoString(day, -beforeDay);

        try {
            // Decides which rolelogin and rolelevelup rows count as the creation day; the same
            // condition is placed in both branches of the union.
            String dayCondition;
            if(is_multi_timezone.equals("true")) {
                // a local day may span the neighbouring dt partitions, so filter by event time as well
                String prevDay = DateUtil.getFewDaysAgoString(valueDay, -1);
                String nextDay = DateUtil.getFewDaysAgoString(valueDay, 1);
                // Uses the raw timezone string, because normalisation only happens below. The
                // bounds cover the whole local day, 00:00:00 to 23:59:59 inclusive.
                long startStamp = TimeUtil.strToTimestamp(valueDay + " 00:00:00", timezone);
                long endStamp = TimeUtil.strToTimestamp(valueDay + " 23:59:59", timezone);
                dayCondition = " dt >= '" + prevDay + "' and dt <= '" + nextDay + "' and eventtime >= " + startStamp + " and eventtime <= " + endStamp + " ";
            } else {
                // In single-timezone mode the dt partition alone selects the day.
                dayCondition = " dt = '" + valueDay + "' ";
            }
            // Timezone is concatenated unquoted into the SQL, so it is reduced to a plain number,
            // e.g. "+8" becomes "8". A non-numeric value throws before any query runs.
            timezone = toNumericLiteral(timezone);
            statement = getBigDataStatement(statementId);

            // A user's level is the maximum of their login role level and any post-level-up level
            // that day. Created users with neither record fall out of the inner join and are never
            // counted.
            String sql = "select uc.platform, uc.userid, rl.maxafterlevel from totalusercreate uc," +
                    "(select userid,max(afterlevel) maxafterlevel from (select distinct userid,rolelevel as afterlevel from rolelogin where " +
                    dayCondition +
                    " union all select distinct userid,afterlevel from rolelevelup where " +
                    dayCondition +
                    ") aa group by userid ) as rl  where uc.dt = '" + valueDay + "' and uc.timezone = " + timezone +
                     " and uc.userid = rl.userid"
                    + " and uc.platform != 0"
                    + " and uc.serverid = 0 and uc.channel = '0' order by rl.maxafterlevel desc";
            rs1 = statement.executeQuery(sql);

            Map<IdAndUserIdBean, Integer> userLevelMap = new ConcurrentHashMap<>();
            while (rs1.next()) {
                String platformId = rs1.getString(1);
                String userId = rs1.getString(2);
                // getInt returns 0 for SQL NULL, so the boxed value is never null, which
                // ConcurrentHashMap would reject.
                Integer level = rs1.getInt(3);
                // If a platform/user pair appears more than once, the later row overwrites the
                // earlier one. Because the rows are ordered by level descending, the lowest of the
                // duplicate levels is kept.
                userLevelMap.put(new IdAndUserIdBean(platformId, userId),level);
            }

            // For run day D this checks D-2, D-1 and D. Any pair active on one of those days is
            // dropped, leaving only users who never returned.
            for (int i = beforeDay - 1; i >= 0; i--) {
                String curDay = DateUtil.getFewDaysAgoString(day, -i);
                sql = "select distinct uc.platform,uc.userid from totalusercreate uc , "
                        + "(select distinct userid from dayuseractive where dt = '" + curDay + "'"
                        + " and timezone = " + timezone + ") ul where uc.dt = '" + valueDay + "'"
                        + " and uc.timezone = " + timezone
                        + " and uc.userid = ul.userid and uc.platform != 0"
                        + " and uc.serverid = 0 and uc.channel = '0'";
                ResultSet rsUl = statement.executeQuery(sql);
                while (rsUl.next()) {
                    String platformId = rsUl.getString(1);
                    String userId = rsUl.getString(2);
                    // Removing a key that is already gone does nothing, so users active on several
                    // days are handled once.
                    userLevelMap.remove(new IdAndUserIdBean(platformId, userId));
                }
                rsUl.close();
            }

            // Keys carry a platform id and a level, and each value is the user count, as the
            // insert loop below reads them.
            Map<IdAndLevelBean, Integer> resultMap = ComputeUtil.getUserSevenLoss1LevelDistribute(userLevelMap);

            insertStatement = getMysqlStatement("insert into user_third_loss_1_level_distribute (day,timezone,platformid,level,user_number) values "
                    + "(?," + timezone + ",?,?,?)");

            String deleteSql = "delete from user_third_loss_1_level_distribute where day = '" + valueDay + 
                "' and timezone = " + timezone + 
                " and serverid = '0' and channelid = '0'" +
                " and platformid != '0'";
            // Queued in the batch ahead of the insert rows, and aimed at this creation day and
            // timezone with platformid != '0'.
            insertStatement.addBatch(deleteSql);

            // Rows are dated by the creation day valueDay.
            Timestamp ts = new Timestamp(DateUtil.getDay(valueDay).getTime());
            for (Map.Entry<IdAndLevelBean, Integer> entry : resultMap.entrySet()) {
                IdAndLevelBean idAndLevelBean = entry.getKey();
                Integer count = entry.getValue();
                insertStatement.setTimestamp(1, ts);
                insertStatement.setString(2, idAndLevelBean.getId());
                insertStatement.setInt(3, idAndLevelBean.getLevel());
                insertStatement.setInt(4, count);
                insertStatement.addBatch();
            }
            insertStatement.executeBatch();
            insertStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(insertStatement, statement, rs1);
        }
    }

    private static String toNumericLiteral(String value) {
        return new BigDecimal(value.trim()).toPlainString();
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that getDay can parse; otherwise it
        // does nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserThirdLoss1LevelDistribute().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
