/*
 * Computes next-day retention per platform and tag value: of the users created the day before dt,
 * how many were active on dt. The first query counts created users, and
 * ComputeUtil.computeLeftUserCreateNumById records them in resultMap. The second query counts
 * those active on dt, and computeLeftLoginUserNumById merges that count into the same map. Each
 * map entry then becomes one MySQL row dated on the creation day, after a delete of that day's
 * per-platform rows is queued.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.platform;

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
 * 用户次留标签统计 天 拉取hive数据到mysql
 */
public class UserRealTimeUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dt, String gameKey, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", dt, gameKey, timezone);
        LocalDate.parse(dt);
        // Parsing throws on malformed input before the day or offset is concatenated into any
        // query.
        Integer.parseInt(timezone);
        TimeUtil timeUtil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSetTwo = null;
        //标签留存率 = 前一天创号用户中当天登录用户数 / 前一天用户创号数
        String lastDay = DateUtil.getFewDaysAgoString(dt, -1);
        try {
            statement = getBigDataStatement(gameKey);
            //创号
            resultSet = statement.executeQuery("select platform, tagvalue, count(distinct userid) from tagtotalusercreate where dt = '" + lastDay + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0' group by platform,tagvalue");
            Map<String, UserDayLeftBean> resultMap = new HashMap<>();
            ComputeUtil.computeLeftUserCreateNumById(resultSet, resultMap);

            //登录
            resultSetTwo = statement.executeQuery("select a.platform, a.tagvalue, count(distinct a.userid) from (select distinct platform, tagvalue, userid from tagtotalusercreate where dt = '" + lastDay + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel = '0') as a " +
                    "inner join (select distinct userid from dayuseractive where dt = '" + dt + "' and timezone = " + timezone + ") as b on a.userid = b.userid group by a.platform, a.tagvalue");
            ComputeUtil.computeLeftLoginUserNumById(resultSetTwo, resultMap);

            String mysqlSql = "insert into realtime_user_second_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",'0','0',?,?,?,?,?)";
            mysqlStatement = getMysqlStatement(mysqlSql);
            // Queued before the inserts so that rerunning the same dt and offset replaces the
            // creation day's per-platform rows; platformid '0' rows are kept.
            String deleteCurrentDay = "delete from realtime_user_second_left_tag where day = '" + lastDay + "' and timezone = " + timezone + " and platformid != '0' and channelid = '0' and serverid = '0'";
            mysqlStatement.addBatch(deleteCurrentDay);
            Timestamp timestampDt = new Timestamp(DateUtil.getDay(lastDay).getTime());
            // HashMap order is unspecified, which is fine because each entry produces an
            // independent insert.
            for (Map.Entry<String, UserDayLeftBean> entry : resultMap.entrySet()) {
                UserDayLeftBean userDayLeftBean = entry.getValue();
                String id = userDayLeftBean.getId();//id: platform_tagValue
                // Split at the first "_" only, into platform and tag value; a tag value with "_"
                // stays whole.
                String[] ids = id.split("_", 2);
                String platform = ids[0];
                String tagValue = ids[1];
                mysqlStatement.setTimestamp(1, timestampDt);
                mysqlStatement.setString(2, platform);
                mysqlStatement.setString(3, tagValue);
                mysqlStatement.setInt(4, userDayLeftBean.getUserCreateNum());
                mysqlStatement.setInt(5, userDayLeftBean.getLoginUserNum());
                mysqlStatement.setFloat(6, userDayLeftBean.getDayLeft());
                mysqlStatement.addBatch();
            }
            // The commit is reached only if the batch succeeds; the finally block closes both
            // result sets, the statement and the MySQL statement in every case.
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, statement, resultSet, resultSetTwo);
        }
    }


    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments whose first one DateUtil.getDay accepts.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserRealTimeUserSecondLeft sql = new UserRealTimeUserSecondLeft();
            sql.selectAndInsertMysql(args[0], args[1], args[2]);
        }

    }
}
