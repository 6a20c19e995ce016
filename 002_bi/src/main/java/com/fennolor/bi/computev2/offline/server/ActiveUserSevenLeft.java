/*
 * Counts, per server and timezone, the distinct users active on a cohort day six days before the
 * given day who were active again on the given day, and writes the counts to
 * active_user_seven_left. selectAndInsertMysql runs two queries against the big-data store, one
 * for the cohort size and one for the users seen on both days. ComputeUtil merges both into a map
 * of beans whose ids fill the serverid column. Existing rows for the cohort day are then deleted
 * and the new ones inserted in one batch with a single commit. The finally block closes the
 * statements it obtained from SQLBase.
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

public class ActiveUserSevenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement pst = null;
        Statement stat = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        String before = DateUtil.getFewDaysAgoString(day, -6);
        // With offset -6, before through day spans seven calendar days counting both ends. A
        // cohort day earlier than the open date ends the method before any query or delete.
        if (!DateUtil.isOpenedDate(before)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String join = "";
            String clause = "";
            // When the inherited remove_userid setting is "true", the left join and "is null"
            // filter exclude users listed in remove_userid_kudu with usertype 1 from the open date
            // on. Otherwise both fragments are empty.
            if (remove_userid != null && remove_userid.equals("true")) {
                join = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
                clause = " and c.userid is null ";
            }

            stat = getBigDataStatement(statementId);

            String sqlBefore = "select a.serverid, count(distinct a.userid) from dayuseractive a " +
                    join +
                    " where a.dt = '" + before + "' " +
                    " and a.timezone=" + timezone +
                    clause +
                    " group by a.serverid";
            rs = stat.executeQuery(sqlBefore);
            Map<String, UserDayLeftBean> beanMap = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(rs, beanMap);

            // Both sides are cut to distinct (serverid, userid) pairs before the join, so each
            // returning user counts once per server. Users found on both days but on different
            // servers are not counted. Filtering only the cohort side is enough, since the inner
            // join cannot reach users outside it.
            String sqlAfter =
                    "select a.serverid,count(distinct a.userid) from (select distinct a.serverid, a.userid from dayuseractive a " +
                            join +
                            " where a.dt = '" + before + "' " +
                            " and a.timezone=" + timezone +
                            clause +
                            ") as a" +
                            " inner join (select distinct serverid,userid from dayuseractive where dt = '" + day + "'" +
                            " and timezone=" + timezone + ") b" +
                            " on a.userid = b.userid and a.serverid = b.serverid" +
                            " group by a.serverid" +
                            " order by a.serverid";
            rs2 = stat.executeQuery(sqlAfter);
            ComputeUtil.computeLeftLoginUserNum(rs2, beanMap);

            String insertSql = "insert into active_user_seven_left" +
                    " (day,timezone,serverid,beforenum,afternum,active_user_seven_left)" +
                    " values (?," + timezone + ",?,?,?,?)";
            pst = getMysqlStatement(insertSql);
            String deleteSql = "delete from active_user_seven_left " +
                    "where day = '" + before + "'" +
                    " and platformid = '0' and channelid = '0' and serverid != '0' and timezone=" + timezone + "";
            // The delete is queued before the inserts, so a rerun for the same cohort day replaces
            // its rows rather than duplicating them. Timezone is concatenated unquoted and must be
            // numeric text.
            pst.addBatch(deleteSql);

            // Rows are keyed by the cohort day's date, so a row appears only after the seven-day
            // window has passed.
            Timestamp timestamp = new Timestamp(DateUtil.getDay(before).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : beanMap.entrySet()) {
                UserDayLeftBean bean = entry.getValue();
                pst.setTimestamp(1, timestamp);
                pst.setString(2, bean.getId());
                pst.setInt(3, bean.getUserCreateNum());
                pst.setInt(4, bean.getLoginUserNum());
                pst.setFloat(5, bean.getDayLeft());
                pst.addBatch();
            }
            pst.executeBatch();
            pst.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        } finally {
            closeAllConnection(pst, stat, rs, rs2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Requires exactly three arguments (day, statement id, timezone) with a first argument
        // that getDay turns into a non-null date. Otherwise nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null)
            new ActiveUserSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
