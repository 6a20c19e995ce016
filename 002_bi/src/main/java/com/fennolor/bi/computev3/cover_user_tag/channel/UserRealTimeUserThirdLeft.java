/*
 * Builds a retention rate for each channel, platform and user tag value, for users created on the
 * day two days offset from parameterDay. A first query counts those created users, and a second
 * counts how many of them show up in dayuseractive on parameterDay. Both results fill one map
 * keyed by channel_platform_tag. The map is then written to realtime_user_third_left_tag, after a
 * delete of that day's channel-level rows, in one batch and one commit. The create query must run
 * first, because active rows only update beans that the create pass already put in the map.
 */
package com.fennolor.bi.computev3.cover_user_tag.channel;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserRealTimeUserThirdLeft extends SQLBase {
    /**
     * Every job in this package logs start and end times to the shared logger named calculate, not
     * to a per-class logger.
     */
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String parameterDay, String bigStatementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", parameterDay, bigStatementId, timezone);
        // Throws NumberFormatException unless the trimmed timezone parses as a decimal number, so
        // a malformed value stops the job before it is spliced into any SQL text. The untrimmed
        // string is what later gets used.
        timezone = numericTimezone(timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet resultSetCreate = null;
        ResultSet resultSetActive = null;

        // dayCreate is parameterDay shifted by -2 days. Users created on dayCreate are checked for
        // activity on parameterDay, and the output rows are stored under dayCreate, not
        // parameterDay.
        String dayCreate = DateUtil.getFewDaysAgoString(parameterDay, -2);

        try {
            statement = getBigDataStatement(bigStatementId);

            // 获取已创建的用户
            String sqlCreate = "select channel, platform, tagvalue, count(distinct userid) from totalusercreate where dt = '" + dayCreate
                    + "' and timezone = " + timezone + " and platform != 0 and serverid = 0 and channel != '0' group by channel, platform, tagvalue";
            resultSetCreate = statement.executeQuery(sqlCreate);

            // Only groups returned by the create query get an entry, and only those entries are
            // written to MySQL.
            Map<String, UserDayLeftBean> map = new HashMap<>();

            // 已创建用户
            while(resultSetCreate.next()) {
                // The create query selects channel, platform, tagvalue and count, the same groups as
                // the active query below.
                Integer channel = resultSetCreate.getInt(1);
                int platform = resultSetCreate.getInt(2);
                // A null tag value becomes UnknownUser here and in the active loop, so keys from
                // the two queries line up.
                String tagValue = resultSetCreate.getString(3) ==  null ? "UnknownUser" : resultSetCreate.getString(3);
                // The key is later split on "_" into channel, platform and tag value; the split
                // stops at three parts, so a tag value that contains "_" stays whole.
                String tag = channel + "_" + platform + "_" + tagValue;
                UserDayLeftBean dayLeftBean = new UserDayLeftBean();
                dayLeftBean.setId(tag);
                dayLeftBean.setUserCreateNum(resultSetCreate.getInt(4));
                map.put(tag, dayLeftBean);
            }

            // 今日登录用户，判断是否在已创建用户内
            String sqlActive = "select a.channel, a.platform, a.tagvalue, count(distinct a.userid) from  " +
                    "(select distinct channel, platform, tagvalue, userid from totalusercreate where dt = '"+ dayCreate +"' and timezone = " + timezone + " and platform != 0 and "
                    + "serverid = 0 and channel != '0') as a inner join (select distinct userid from dayuseractive " +
                    "where dt = '"+ parameterDay +"' and timezone = " + timezone + ") as b on a.userid = b.userid group by a.channel, a.platform, a.tagvalue";

            resultSetActive = statement.executeQuery(sqlActive);

            while (resultSetActive.next()) {
                Integer channel = resultSetActive.getInt(1);
                int platform = resultSetActive.getInt(2);
                String tagValue = resultSetActive.getString(3) ==  null ? "UnknownUser" : resultSetActive.getString(3);
                String tag = channel + "_" + platform + "_" + tagValue;
                // Active groups with no created-user entry are dropped. Created groups with no
                // active users keep a bean whose login count and rate were never set.
                UserDayLeftBean dayLeftBean = map.get(tag);
                if (dayLeftBean != null) {
                    Integer userCreateNum = dayLeftBean.getUserCreateNum();
                    Integer loginUserNum = resultSetActive.getInt(4);
                    dayLeftBean.setLoginUserNum(loginUserNum);
                    // The rate is active over created, computed in float. For example, 37 active
                    // out of 120 created gives 0.308333, which then goes through
                    // ComputeUtil.retainFourDecimal before being stored.
                    float dayLeft = loginUserNum.floatValue() / userCreateNum.floatValue();
                    dayLeft = ComputeUtil.retainFourDecimal(dayLeft);
                    dayLeftBean.setDayLeft(dayLeft);
                }
            }

            // 数据写入到mysql
            String insertSQL = "insert into realtime_user_third_left_tag (day,timezone,serverid,channelid,platformid,tagvalue,usercreatenum,loginusernum,user_left_rate) values (?," + timezone + ",0,?,?,?,?,?,?)";
            preparedStatement = getMysqlStatement(insertSQL);
            // 先删除
            preparedStatement.addBatch("delete from realtime_user_third_left_tag where day = '" + dayCreate + "' and " +
                    "timezone = " + timezone + " and platformid != 0 and channelid != 0 and serverid = 0");
            // Every row gets the same day value: dayCreate's parsed date, not parameterDay.
            Timestamp dayTimestamp = new Timestamp(DateUtil.getDay(dayCreate).getTime());
            String keyId;
            UserDayLeftBean dayLeftBean;
            String[] split;
            for (Map.Entry<String, UserDayLeftBean> entry : map.entrySet()) {
                dayLeftBean = entry.getValue();
                keyId = dayLeftBean.getId();
                split = keyId.split("_", 3);
                preparedStatement.setTimestamp(1, dayTimestamp);
                // Channel and platform went into the key as ints, so parseInt reads them back. The
                // tag value is everything after the second underscore.
                preparedStatement.setInt(2, Integer.parseInt(split[0]));
                preparedStatement.setInt(3, Integer.parseInt(split[1]));
                preparedStatement.setString(4, split[2]);
                preparedStatement.setInt(5, dayLeftBean.getUserCreateNum());
                preparedStatement.setInt(6, dayLeftBean.getLoginUserNum());
                preparedStatement.setFloat(7, dayLeftBean.getDayLeft());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // Commit is called once, after the whole batch, so the delete and the inserts are
            // committed together when the connection is not auto-committing.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Runs even when a query throws, so both result sets and both statements are handed
            // back whether or not the job finished.
            closeAllConnection(preparedStatement, statement, resultSetCreate, resultSetActive);
        }
    }

    /**
     * Validation only: the BigDecimal is discarded and the caller gets the original string back.
     */
    private static String numericTimezone(String timezone) {
        new BigDecimal(timezone.trim());
        return timezone;
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments (day, statement id, timezone) and a day that
        // DateUtil.getDay accepts. Otherwise it returns without doing or printing anything.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserRealTimeUserThirdLeft().selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
