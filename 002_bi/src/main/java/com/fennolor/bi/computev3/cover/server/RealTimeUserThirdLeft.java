/*
 * Computes, for one day and timezone, how many users created on createDay were active on that day,
 * per server, and also per tag value on the Spark path. It then writes the counts and their ratio
 * into realtime_user_third_left in MySQL. selectAndInsertMysql runs two big-data queries through
 * one Statement: the first fills a map of beans with created-user counts, and the second looks
 * each login row up in that map and adds the login count and the ratio. The map is then written in
 * one JDBC batch that starts with a delete of the same day and timezone, followed by a commit.
 */
package com.fennolor.bi.computev3.cover.server;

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
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeUserThirdLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Task managers call this with a yyyy-MM-dd day, a statement id passed to getBigDataStatement
     * and numeric timezone text; it returns nothing and signals failure by throwing.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The timezone is spliced unquoted into every SQL string, so it is parsed as a BigDecimal
        // first: " 8 " and "+8" both become "8", and non-numeric text throws NumberFormatException
        // before any query runs.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
        TimeUtil timer = new TimeUtil();
        PreparedStatement insertStatement = null;
        Statement selectStatement = null;
        ResultSet createUserResult = null;
        ResultSet loginUserResult = null;
        // createDay is the cohort date: users created on it are counted, their activity is checked
        // on day, and the result rows are stored under createDay rather than day.
        String createDay = DateUtil.getFewDaysAgoString(day, -2);

        try {
            // The inherited ifornot_spark flag picks the query shape; "1" groups by serverid and
            // tagvalue and writes the tagvalue column, while any other value groups by serverid
            // only.
            if (ifornot_spark.equals("1")) {//sparkSql查询
                selectStatement = getBigDataStatement(statementId);

                //--计算三日留存 分母
                //---计算创建用户数
                String createUserSql = "select serverid, tagvalue, count(distinct userid) from totalusercreate where "
                        + "dt = '" + createDay + "' and "
                        + "timezone = " + timezone + " and "
                        + "platform = 0 and serverid != 0 and channel = '0' group by serverid,tagvalue";
                // Each row is one serverid and tagvalue pair with its distinct created-user count,
                // limited to platform 0, channel '0' and nonzero servers.
                createUserResult = selectStatement.executeQuery(createUserSql);

                // The key is "serverid_tagvalue", for example "12_vip". The insert loop later
                // splits it at the first "_" only, so a tagvalue that contains "_" stays whole in id[1].
                Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
                while (createUserResult.next()) {
                    Integer serverid = createUserResult.getInt(1);
                    // A null tagvalue becomes "UnknownUser" here and in the login loop alike, so
                    // both loops build the same key for untagged users.
                    String pitagvalue = createUserResult.getString(2) == null ? "UnknownUser" : createUserResult.getString(2);
                    String id = serverid + "_" + pitagvalue;
                    UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
                    userDayLeftBean.setId(id);
                    userDayLeftBean.setUserCreateNum(createUserResult.getInt(3));
                    map.put(id, userDayLeftBean);
                }

                //--计算三日留存 分子
                //---计算创建用户在当天的登陆情况
                String loginUserSql = "select a.serverid,b.tagvalue,count(distinct a.userid) "
                        + "from (select distinct serverid,userid from totalusercreate where dt = '" + createDay + "' "
                        + "and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a  "
                        + "left join (select distinct serverid,userid,tagvalue from dayuseractive where dt = '" + day + "' and "
                        + "timezone = " + timezone + ") as b  on a.userid = b.userid and a.serverid = b.serverid "
                        + "where b.userid is not null group by a.serverid ,b.tagvalue";
                // The left join filtered on b.userid not null keeps only cohort users present in
                // dayuseractive on day; the tag comes from dayuseractive, so a user can be grouped
                // under a different tag here than at creation.
                loginUserResult = selectStatement.executeQuery(loginUserSql);
                while (loginUserResult.next()) {
                    int serverid = loginUserResult.getInt(1);
                    String pitagvalue = loginUserResult.getString(2) == null ? "UnknownUser" : loginUserResult.getString(2);
                    UserDayLeftBean userDayLeftBean = map.get(serverid + "_" + pitagvalue);
                    // Login rows whose server and tag key has no created-user entry are dropped,
                    // so every counted login belongs to a row that has a created count.
                    if (userDayLeftBean != null) {
                        Integer userCreateNum = userDayLeftBean.getUserCreateNum();
                        Integer loginUserNum = loginUserResult.getInt(3);

                        userDayLeftBean.setLoginUserNum(loginUserNum);
                        // Both counts are cast to float to avoid integer division, which would
                        // give 0 for any ratio below 1; 50 logins out of 200 created gives 0.25
                        // before retainFourDecimal is applied.
                        userDayLeftBean.setDayLeft(ComputeUtil.retainFourDecimal((float) loginUserNum / (float) userCreateNum));
                    }
                }

                //---导入mysql
                insertStatement = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_third_left) values (?," + timezone + ",?,0,0,?,?,?,?)");

                //去掉重复数据
                String delSql = "delete from realtime_user_third_left where day = '" + createDay + "' "
                        + "and timezone = " + timezone + " and platformid = 0 and channelid = 0 and serverid != 0";
                // The delete is batched ahead of the inserts, so executeBatch first clears this
                // day's and timezone's nonzero-server rows; rerunning a day then replaces its rows
                // instead of duplicating them.
                insertStatement.addBatch(delSql);

                // One timestamp for createDay is built once and reused for every row.
                Timestamp createDayTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
                Set<Map.Entry<String, UserDayLeftBean>> set = map.entrySet();
                for (Map.Entry<String, UserDayLeftBean> entry : set) {
                    UserDayLeftBean userenty = entry.getValue();
                    String id[] = userenty.getId().split("_", 2);
                    insertStatement.setTimestamp(1, createDayTimestamp);
                    // The text before the first "_" is the serverid, parsed back to an int; id[1]
                    // holds the tag value.
                    insertStatement.setInt(2, Integer.parseInt(id[0]));
                    insertStatement.setString(3, id[1]);
                    insertStatement.setInt(4, userenty.getUserCreateNum());
                    insertStatement.setInt(5, userenty.getLoginUserNum());
                    insertStatement.setFloat(6, userenty.getDayLeft());
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                // The batch is committed explicitly through the statement's connection once the
                // delete and every insert have executed.
                insertStatement.getConnection().commit();
            } else {//通过hive查询
                // This path keys the map by the serverid text alone, for example "12", and its
                // insert has no tagvalue column.
                selectStatement = getBigDataStatement(statementId);
                // 用户：新创建用户合计
                String createUserSql = "select serverid,count(distinct userid) from totalusercreate where "
                        + "dt = '" + createDay + "' and "
                        + "timezone = " + timezone + " and "
                        + "platform = 0 and serverid != 0 and channel = '0' group by serverid";
                createUserResult = selectStatement.executeQuery(createUserSql);
                Map<String, UserDayLeftBean> map = new HashMap<String, UserDayLeftBean>();
                while (createUserResult.next()) {
                    int serverid = createUserResult.getInt(1);
                    UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
                    userDayLeftBean.setId(Integer.toString(serverid));
                    userDayLeftBean.setUserCreateNum(createUserResult.getInt(2));
                    map.put(Integer.toString(serverid), userDayLeftBean);
                }

                // 登录  计算创建用户中当天登陆过的（distinct serverid,userid）
                String loginUserSql = "select a.serverid,count(distinct a.userid) from (select distinct serverid,userid from totalusercreate where "
                        + "dt = '" + createDay + "' "
                        + " and timezone = " + timezone + " and "
                        + "platform = 0 and serverid != 0 and channel = '0') as a "
                        + "left join (select distinct serverid,userid from dayuseractive where "
                        + "dt = '" + day + "' and timezone = " + timezone + ")b "
                        + "on a.userid = b.userid and a.serverid = b.serverid where b.userid is not null "
                        + "group by a.serverid";
                loginUserResult = selectStatement.executeQuery(loginUserSql);
                while (loginUserResult.next()) {
                    UserDayLeftBean userDayLeftBean = map.get(Integer.toString(loginUserResult.getInt(1)));
                    if (userDayLeftBean != null) {
                        Integer createNum = userDayLeftBean.getUserCreateNum();
                        Integer loginNum = loginUserResult.getInt(2);
                        userDayLeftBean.setLoginUserNum(loginNum);
                        // Same float division as the Spark path: 30 logins out of 120 created
                        // gives 0.25.
                        userDayLeftBean.setDayLeft(ComputeUtil.retainFourDecimal((float) loginNum / (float) createNum));
                    }
                }

                // Five placeholders here: day, serverid, created count, login count and ratio.
                insertStatement = getMysqlStatement("insert into realtime_user_third_left (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_third_left) values (?," + timezone + ",?,0,0,?,?,?)");

                //去掉重复数据
                String delSql = "delete from realtime_user_third_left where day = '" + createDay + "' "
                        + "and timezone = " + timezone + " and channelid = 0 and platformid = 0 and serverid != 0";
                // Same delete-before-insert order and the same row conditions as the Spark path's
                // delete.
                insertStatement.addBatch(delSql);

                Timestamp createDayTimestamp = new Timestamp(DateUtil.getDay(createDay).getTime());
                Set<Map.Entry<String, UserDayLeftBean>> set = map.entrySet();
                for (Map.Entry<String, UserDayLeftBean> entry : set) {
                    UserDayLeftBean userDayLeftBean = entry.getValue();
                    insertStatement.setTimestamp(1, createDayTimestamp);
                    // The map key is the serverid string, so parsing it restores the original int.
                    insertStatement.setInt(2, Integer.parseInt(userDayLeftBean.getId()));
                    insertStatement.setInt(3, userDayLeftBean.getUserCreateNum());
                    insertStatement.setInt(4, userDayLeftBean.getLoginUserNum());
                    insertStatement.setFloat(5, userDayLeftBean.getDayLeft());
                    insertStatement.addBatch();
                }
                insertStatement.executeBatch();
                insertStatement.getConnection().commit();
            }
            // Reached only when both queries and the batch have succeeded.
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            // Runs after success or an exception, so the statements and result sets opened above
            // are passed to closeAllConnection either way; any not yet opened are still null.
            closeAllConnection(insertStatement, selectStatement, createUserResult, loginUserResult);
        }
    }

    /**
     * Runs one calculation from the command line; any argument count other than three, or a day
     * that DateUtil.getDay cannot parse, makes it return without doing or logging anything.
     */
    public static void main(String[] args) throws Exception {
        if ((args.length != 3) || (DateUtil.getDay(args[0]) == null)) {
            return;
        }
        RealTimeUserThirdLeft realTimeUserThirdLeft = new RealTimeUserThirdLeft();
        realTimeUserThirdLeft.selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
