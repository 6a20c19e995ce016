/*
 * Computes a per-tag retention count for the all-server, all-channel, all-platform slice and
 * stores it in user_fourteen_left_tag. A cohort day dd is derived from the run date. Users created
 * on dd are counted per tag, and then those of them who are active on the run date are counted per
 * tag. ComputeUtil puts both result sets into one map keyed by tag, and each map entry becomes one
 * inserted row dated dd. Old rows for dd are deleted in the same batch, so a rerun replaces them
 * rather than adding to them.
 */
package com.fennolor.bi.compute.offline_user_tag.all;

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

public class UserFourteenLeft extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String date, String bigDataKey) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, bigDataKey);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPrepareStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        ResultSet bigDataResultSet2 = null;

        // Cohort day is the run date shifted by -13 through DateUtil. The creation queries, the
        // delete and the stored day all use dd; only the activity query uses date.
        String dd = DateUtil.getFewDaysAgoString(date, -13);

        try {
            String sql;
            bigDataStatement = getBigDataStatement(bigDataKey);

            sql = "select tagvalue,count(distinct userid) from tagtotalusercreate where dt = '"
                    + dd
                    + "' and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
            bigDataResultSet = bigDataStatement.executeQuery(sql);
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(bigDataResultSet, map);
            // Keeps only cohort users found in tagdayuseractive on date, through the b.userid is
            // not null filter, so each count is of returning users. The tag it groups on is the
            // one recorded on the active day, not at creation.
            sql = "select b.tagvalue,count(distinct a.userid) "
                + "from (select distinct userid from totalusercreate where dt = '"
                + dd
                + "' and platform = 0 "
                + "and serverid = 0 and channel = '0') as a left join (select DISTINCT userid,tagvalue "
                + "from tagdayuseractive where dt = '"
                + date
                + "') as b on a.userid = b.userid where b.userid is not null group by "
                + "b.tagvalue";
            bigDataResultSet2 = bigDataStatement.executeQuery(sql);
            // Merges the returning counts into the map that already holds the creation counts.
            ComputeUtil.computeLeftLoginUserNum(bigDataResultSet2, map);
            sql =
                    "insert into user_fourteen_left_tag (day,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values (?,?,?,?,?,?,?,?)";
            mysqlPrepareStatement = getMysqlStatement(sql);

            sql =
                    "delete from user_fourteen_left_tag where day = '"
                        + dd
                        + "' and serverid = '0'"
                        + " and channelid = '0' and platformid = '0'";
            // Queued ahead of the inserts, so executeBatch first clears earlier rows for dd that
            // carry the same three '0' keys.
            mysqlPrepareStatement.addBatch(sql);

            Timestamp day = new Timestamp(DateUtil.getDay(dd).getTime());
            for (Map.Entry<String, UserDayLeftBean> stringUserDayLeftBeanEntry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = stringUserDayLeftBeanEntry.getValue();
                mysqlPrepareStatement.setTimestamp(1, day);
                // The three '0' values match the platform, server and channel filters in the
                // source queries.
                mysqlPrepareStatement.setString(2, "0");
                mysqlPrepareStatement.setString(3, "0");
                mysqlPrepareStatement.setString(4, "0");
                mysqlPrepareStatement.setString(5, userDayLeftBean.getId());
                mysqlPrepareStatement.setInt(6, userDayLeftBean.getUserCreateNum());
                mysqlPrepareStatement.setInt(7, userDayLeftBean.getLoginUserNum());
                mysqlPrepareStatement.setFloat(8, userDayLeftBean.getDayLeft());
                mysqlPrepareStatement.addBatch();
            }
            mysqlPrepareStatement.executeBatch();
            mysqlPrepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlPrepareStatement, bigDataStatement, bigDataResultSet, bigDataResultSet2);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly two arguments: a date that DateUtil can parse and the big-data
        // statement key. Any other input makes it exit silently.
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            new UserFourteenLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
