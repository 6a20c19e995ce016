/*
 * Computes retention by server and tag for users created two days before the run day, counting how
 * many of them were active on the run day on the same server. Two big-data queries fill one shared
 * map through ComputeUtil, with creation counts loaded before login counts. Each map entry is
 * written to MySQL as one row, dated by the creation day, after a delete of that day's server
 * rows, all in one committed batch.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户三留标签统计 天 拉取hive数据到mysql
 */
public class UserRealTimeUserThirdLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        // Validation only: a malformed day or a non-integer time zone throws before any connection
        // is opened.
        LocalDate.parse(dt);
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSetTwo = null;
        //标签留存率 = 两天前创号用户中当天登录用户数 / 两天前用户创号数
        String thirdDay = DateUtil.getFewDaysAgoString(dt, -2);//2天前日期
        try {
            statement = getBigDataStatement(gameKey);
            //创号
            resultSet = statement.executeQuery("select serverid, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '" + thirdDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0' group by serverid, tagvalue");
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            // The map is keyed by server and tag value; creation counts are loaded before login
            // counts so logins can be matched to their group.
            ComputeUtil.computeLeftUserCreateNumById(resultSet, resultMap);

            //登录
            resultSetTwo = statement.executeQuery("select a.serverid, a.tagvalue,count(distinct a.userid) from (select distinct serverid, tagvalue, userid from tagtotalusercreate where dt = '" + thirdDay + "' and timezone = " + timezone + " and platform = 0 and serverid != 0 and channel = '0') as a "
                    + " inner join (select distinct serverid, userid from dayuseractive where dt = '" + dt + "' and timezone = " + timezone + ") as b on a.userid = b.userid and a.serverid = b.serverid group by a.serverid, a.tagvalue");
            ComputeUtil.computeLeftLoginUserNumById(resultSetTwo, resultMap);

            // Time zone, channel and platform are fixed in the SQL text, leaving six bound values
            // per row.
            String mysqlSql = "insert into realtime_user_third_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",?,'0','0',?,?,?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            // Scoped to the cohort day, the same day bound on every insert, so a rerun for the
            // same run day replaces its rows.
            String deleteCurrentDay = "delete from realtime_user_third_left_tag where day = '" + thirdDay + "' and timezone = " + timezone + " and platformid = '0' and channelid = '0' and serverid != '0'";
            mysqlStatement.addBatch(deleteCurrentDay);
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(thirdDay).getTime());
            for (Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                String id = userDayLeftBean.getId();//id: platform_tagValue
                // Split at the first "_" only, into server and tag value; a tag value with "_"
                // stays whole.
                String[] ids = id.split("_", 2);
                String serverid = ids[0];
                String tagValue = ids[1];
                mysqlStatement.setTimestamp(1, timestampDt);
                mysqlStatement.setString(2, serverid);
                mysqlStatement.setString(3, tagValue);
                mysqlStatement.setInt(4, userDayLeftBean.getUserCreateNum());
                mysqlStatement.setInt(5, userDayLeftBean.getLoginUserNum());
                // The rate comes from the bean, derived from the two counts set on the lines
                // above.
                mysqlStatement.setFloat(6, userDayLeftBean.getDayLeft());
                mysqlStatement.addBatch();
            }
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Each statement and result set is handed over for closing, even after a failure.
            closeAllConnection(mysqlStatement, statement, resultSet, resultSetTwo);
        }
    }


    public static void main(String[] args) throws Exception {
        // Needs exactly three arguments and a first argument DateUtil.getDay accepts; otherwise
        // nothing runs.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeUserThirdLeft sql = new UserRealTimeUserThirdLeft();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
