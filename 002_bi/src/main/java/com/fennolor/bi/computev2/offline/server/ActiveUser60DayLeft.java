/*
 * Computes, per server, how many users active on the day 59 days before day were active again on
 * day. It writes the before count, the after count and a rate under that earlier day for the
 * timezone. The first query's counts seed a map through ComputeUtil, the second query's counts
 * complete it, and each entry becomes an insert queued after a delete in one batch that is then
 * committed. The method only logs and returns when the earlier day fails DateUtil.isOpenedDate.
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

public class ActiveUser60DayLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String dbConfigPrefix, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, dbConfigPrefix, timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet2 = null;

        // -59 makes workDay and day the first and last days of a 60-day span counted inclusively.
        // Rows are stored and deleted under workDay.
        String workDay = com.fennolor.bi.util.DateUtil.getFewDaysAgoString(day, -59);
        if (com.fennolor.bi.util.DateUtil.isOpenedDate(workDay)) {
            try {
                String addJoin = "";
                String addWhere = "";
                // With remove_userid set to "true", users in remove_userid_kudu with usertype 1
                // and dt from mOpenDate on are excluded by a left join and an "is null" test.
                // Distinct counting means several matches per user do not inflate totals.
                if (remove_userid != null && remove_userid.equals("true")) {
                    addJoin = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate +
                            "' and c.usertype = 1 ";
                    addWhere = " and c.userid is null ";
                }

                statement = getBigDataStatement(dbConfigPrefix);
                // Base counts: distinct active users per server on workDay for this timezone.
                resultSet = statement.executeQuery("select a.serverid, count(distinct a.userid) from dayuseractive a " + addJoin +
                        " where a.dt = '" + workDay + "' and a.timezone="+timezone + addWhere +
                        " group by a.serverid");
                Map<String, UserDayLeftBean> mapBean = new HashMap<>();
                ComputeUtil.computeLeftUserCreateNum(resultSet, mapBean);

                // Pairs of server and user seen on workDay are inner-joined to pairs seen on day,
                // so a user counts only when active on the same server on both days. For example,
                // 80 base users with 20 returning give beforenum 80 and afternum 20. Because of
                // the inner join, filtering only the workDay side also filters the result.
                resultSet2 = statement.executeQuery("select a.serverid,count(distinct a.userid) from (select distinct a.serverid, a.userid" +
                        " from dayuseractive a " + addJoin +
                        " where a.dt = '" + workDay + "' and a.timezone="+timezone + addWhere +
                        ") as a inner join (select distinct serverid,userid from dayuseractive where dt = '" + day+"' and timezone="+timezone +
                        ") b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid order by a.serverid");
                // The order matters: this call adds returning counts to beans the earlier call
                // created.
                ComputeUtil.computeLeftLoginUserNum(resultSet2, mapBean);

                preparedStatement = getMysqlStatement("insert into active_user_60day_left (day,timezone,serverid,beforenum,afternum,leftnum) values (?,"+timezone+",?,?,?,?)");
                // Queued before the inserts and keyed by workDay, so rerunning the same day
                // replaces that day's rows for the timezone.
                preparedStatement.addBatch("delete from active_user_60day_left where day = '" + workDay +
                        "' and platformid = '0' and channelid = '0' and serverid != '0'"+" and timezone="+timezone+"");

                Timestamp timestamp = new Timestamp(com.fennolor.bi.util.DateUtil.getDay(workDay).getTime());
                for (Map.Entry<String, UserDayLeftBean> eachEntry : mapBean.entrySet()) {
                    UserDayLeftBean eachBean = eachEntry.getValue();
                    preparedStatement.setTimestamp(1, timestamp);
                    preparedStatement.setString(2, eachBean.getId());
                    preparedStatement.setInt(3, eachBean.getUserCreateNum());
                    preparedStatement.setInt(4, eachBean.getLoginUserNum());
                    // The bean's rate is written as a float into leftnum.
                    preparedStatement.setFloat(5, eachBean.getDayLeft());
                    preparedStatement.addBatch();
                }

                preparedStatement.executeBatch();
                preparedStatement.getConnection().commit();

                LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
            } finally {
                closeAllConnection(preparedStatement, statement, resultSet, resultSet2);
            }
        } else {
            // Taken when workDay fails isOpenedDate; no query or write happens.
            LOGGER.info("earlier than open date, exit!");
        }
    }

    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a first one that DateUtil.getDay parses to non-null.
        if (args.length == 3 && com.fennolor.bi.util.DateUtil.getDay(args[0]) != null) {
            new ActiveUser60DayLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
