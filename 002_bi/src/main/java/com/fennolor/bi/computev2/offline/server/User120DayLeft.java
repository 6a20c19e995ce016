/*
 * Computes per-server 120-day retention: users created on a cohort day 119 days off the run day,
 * and how many of them were active on the run day. Results go to user_120day_left. A
 * creation-count query and a login-count query share one big-data statement and one serverid-keyed
 * map of UserDayLeftBean, filled through two ComputeUtil calls in that order. Each bean in the map
 * becomes one insert row in a batch that begins with a delete of the cohort day's earlier rows.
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
 * 分服120日留存率
 * 默认算t-119的留存率
 */
public class User120DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertMysqlStatement = null;
        Statement selectStatement = null;
        ResultSet totalResultSet = null;
        ResultSet activeResultSet = null;
        // Cohort day: the run day shifted by -119 through DateUtil.
        String shouldComputeDay = DateUtil.getFewDaysAgoString(day,-119);
        // Returns before opening anything when the cohort day fails the opened-date check.
        if (!DateUtil.isOpenedDate(shouldComputeDay)){
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            selectStatement = getBigDataStatement(statementId);
            // Creation totals come from totalusercreate's own timezone column, with platform 0 and
            // channel '0', excluding server 0. No multi-timezone branch applies here.
            String selectTotalSql = "select serverid,count(distinct userid) from totalusercreate where dt = '" + shouldComputeDay + "' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0' group by serverid";
            totalResultSet = selectStatement.executeQuery(selectTotalSql);
            Map<String, UserDayLeftBean> totalMap = new HashMap<>();
            // Fills totalMap from the creation counts; the map's entries later decide which
            // servers get rows.
            ComputeUtil.computeLeftUserCreateNum(totalResultSet,totalMap);
            // A cohort user counts as retained only if active on the run day on the same server:
            // the join matches both userid and serverid, and b.userid not null drops the unmatched
            // users.
            String sql = "select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from totalusercreate where dt = '" + shouldComputeDay + "' and timezone = "+timezone+" and platform = 0 and serverid != 0 and channel = '0') as a "+
                    "left join (select distinct serverid,userid from dayuseractive where dt = '" + day + "' and timezone = "+timezone+") b on " +
                    "a.userid = b.userid and a.serverid = b.serverid where b.userid is not null group by a.serverid";
            // Runs after the totals result set was consumed, since a new query on the same
            // Statement closes the earlier result set under JDBC.
            activeResultSet = selectStatement.executeQuery(sql);
            // Passes the login counts into the same totalMap that already holds the creation
            // counts.
            ComputeUtil.computeLeftLoginUserNum(activeResultSet,totalMap);

            String insertSql = "insert into user_120day_left (day,timezone,serverid,usercreatenum,loginusernum,leftnum) values (?,"+timezone+",?,?,?,?)";
            insertMysqlStatement = getMysqlStatement(insertSql);
            // Removes earlier rows for this cohort day and timezone, queued before the inserts.
            String delLastTimeDataSql = "delete from user_120day_left where day = '"+shouldComputeDay+"' and timezone = "+timezone+" and platformid = '0' and channelid = '0' and serverid != '0'";
            insertMysqlStatement.addBatch(delLastTimeDataSql);

            // Rows are dated by the cohort day.
            Timestamp shouldComputeTime = new Timestamp(DateUtil.getDay(shouldComputeDay).getTime());
            for (Map.Entry<String,UserDayLeftBean> entry: totalMap.entrySet()){
                UserDayLeftBean bean = entry.getValue();
                //insert data into mysql
                insertMysqlStatement.setTimestamp(1,shouldComputeTime);
                // Each bean supplies serverid, created count, logged-in count and the retention
                // value, written as leftnum.
                insertMysqlStatement.setString(2,bean.getId());
                insertMysqlStatement.setInt(3,bean.getUserCreateNum());
                insertMysqlStatement.setInt(4,bean.getLoginUserNum());
                insertMysqlStatement.setFloat(5,bean.getDayLeft());
                insertMysqlStatement.addBatch();
            }
            // The delete and all inserts are sent together, then committed.
            insertMysqlStatement.executeBatch();
            insertMysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both result sets and both statements in every case.
            closeAllConnection(insertMysqlStatement, selectStatement,totalResultSet,activeResultSet);
        }
    }

    /**
     * @param args day [yyyy-mm-dd]  statementId  timezone
     */
    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments with a day DateUtil.getDay can parse; otherwise nothing
        // runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new User120DayLeft().selectAndInsertMysql(args[0], args[1],args[2]);
        }
    }
}
