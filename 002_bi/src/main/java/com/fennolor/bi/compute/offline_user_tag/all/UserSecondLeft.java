/*
 * Computes per-tag retention for the slice with platform 0, server 0 and channel '0', and stores
 * it in user_second_left_tag. The cohort day is the run date with offset -1. Users created that
 * day are counted per tag, then the same users found active on the run date are counted per tag.
 * ComputeUtil merges both counts into one map, and each entry is inserted as a row dated with the
 * cohort day. The existing rows for that day are deleted in the same batch first, so reruns
 * replace them.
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

public class UserSecondLeft extends SQLBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String date, String bigDataKey) throws Exception {
        LOGGER.info("start, day={}, statementId={}", date, bigDataKey);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlPrepareStatement = null;
        Statement bigDataStatement = null;
        ResultSet bigDataResultSet = null;
        ResultSet bigDataResultSet2 = null;

        // The cohort day is the run date shifted by -1. The delete, the creation queries and the
        // stored day all key on it, not on date.
        String day = DateUtil.getFewDaysAgoString(date, -1);

        try {
            String sql;
            bigDataStatement = getBigDataStatement(bigDataKey);

            sql = "select tagvalue,count(distinct userid) from tagtotalusercreate where dt = '"
                    + day
                    + "' and platform = 0 and serverid = 0 and channel = '0' group by tagvalue";
            bigDataResultSet = bigDataStatement.executeQuery(sql);
            Map<String, UserDayLeftBean> map = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNum(bigDataResultSet, map);
            // Joins users created on day to users active on date and keeps only the matches, so
            // the count per tag is how many of the cohort came back. The tag comes from
            // tagdayuseractive.
            sql = "select b.tagvalue,count(distinct a.userid) "
                + "from (select distinct userid from totalusercreate where dt = '"
                + day
                + "' and platform = 0 "
                + "and serverid = 0 and channel = '0') as a left join (select DISTINCT userid,tagvalue "
                + "from tagdayuseractive where dt = '"
                + date
                + "') as b on a.userid = b.userid where b.userid is not null group by "
                + "b.tagvalue";
            bigDataResultSet2 = bigDataStatement.executeQuery(sql);
            // Adds the returning counts to the same map the creation counts filled above.
            ComputeUtil.computeLeftLoginUserNum(bigDataResultSet2, map);
            sql =
                    "insert into user_second_left_tag (day,serverid,channelid,platformid,"
                        + "tagvalue,usercreatenum,loginusernum,user_left_rate) values "
                        + "(?,?,?,?,?,?,?,?)";
            mysqlPrepareStatement = getMysqlStatement(sql);

            sql =
                    "delete from user_second_left_tag where day = '"
                        + day
                        + "' and serverid = '0' and channelid = '0' and platformid = '0'";
            // Runs first within executeBatch and removes prior rows for day with the same three
            // '0' keys that the inserts use.
            mysqlPrepareStatement.addBatch(sql);

            Timestamp date1 = new Timestamp(DateUtil.getDay(day).getTime());
            for (Map.Entry<String, UserDayLeftBean> stringUserDayLeftBeanEntry : map.entrySet()) {
                UserDayLeftBean userDayLeftBean = stringUserDayLeftBeanEntry.getValue();

                mysqlPrepareStatement.setTimestamp(1, date1);
                mysqlPrepareStatement.setString(2, "0");
                mysqlPrepareStatement.setString(3, "0");
                mysqlPrepareStatement.setString(4, "0");
                // The map entry's id is the tag value written to the tagvalue column.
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
        if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
            // Requires exactly two arguments and a date that DateUtil can parse; otherwise it
            // returns silently.
            new UserSecondLeft().selectAndInsertMysql(args[0], args[1]);
        }
    }
}
