/*
 * Computes thirty-day retention per platform into user_month_left. It counts users created
 * twenty-nine days before the given day, then counts those of them found in dayuseractive on that
 * day. Both result sets go to ComputeUtil, which fills a map of UserDayLeftBean. The rows for that
 * creation day are then deleted and rewritten in one batch and committed. main is the command-line
 * entry.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计以前的活跃的留存
 * user_month_left
 */

public class UserMonthLeft extends SQLBase {
    private static final Logger LOGGER  = LoggerFactory.getLogger("calculate");

    /**
     * 统计结果写入到mysql
     *
     * @param day     day
     * @param statementId sql的statementId
     * @throws Exception 异常
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId,timezone);
        TimeUtil time = new TimeUtil();
        PreparedStatement preparedStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        // Offset 29 makes day the thirtieth day when creation counts as day one: if day is the
        // 30th, date is the 1st of the same month.
        String date = DateUtil.getFewDaysAgoString(day, -29);
        // No query runs and no rows change when the creation day precedes the open date.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            // Parsed first because it is pasted into every query and into the insert text; a bad
            // value fails before a connection is taken.
            int timezoneValue = Integer.parseInt(timezone);
            statement = getBigDataStatement(statementId);
            //计算用户创建数
            rs = statement.executeQuery("select platform,count(distinct userid) from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform != 0 and serverid = 0 and channel = '0' group by platform");
            Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
            // Creation counts go into the map first, and the login step below works on the same
            // map.
            ComputeUtil.computeLeftUserCreateNum(rs, userLeftMap);
            //计算当天登录的用户数
            rs1 = statement.executeQuery("select a.platform, count(distinct a.userid) from (select distinct platform,userid from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform!=0 and serverid=0 and channel='0') as a "
                    + " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = "+ timezoneValue +") b on a.userid = b.userid where b.userid is not null group by a.platform");
            // The join keeps only created users with an activity row on day, grouped by platform
            // under the same filters as the creation query.
            ComputeUtil.computeLeftLoginUserNum(rs1, userLeftMap);
            //写入mysql
            preparedStatement = getMysqlStatement("insert into user_month_left (day,timezone,platformid,usercreatenum,loginusernum,user_month_left) values (?,"+ timezoneValue +",?,?,?,?)");
            // addBatch with SQL text queues the delete ahead of the inserts, so one executeBatch
            // clears the creation day's platform rows and writes the new ones.
            preparedStatement.addBatch("delete from user_month_left where day = '" + date + "' and timezone = "+ timezoneValue +" and serverid = '0' and channelid = '0' and platformid != '0'");
            // Rows are dated by creation day, matching the delete's day filter.
            java.sql.Timestamp logdate = new java.sql.Timestamp(DateUtil.getDay(date).getTime());
            for(Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
                UserDayLeftBean userLeft = entry.getValue();
                preparedStatement.setTimestamp(1, logdate);
                preparedStatement.setString(2, userLeft.getId());
                preparedStatement.setInt(3, userLeft.getUserCreateNum());
                preparedStatement.setInt(4, userLeft.getLoginUserNum());
                preparedStatement.setFloat(5, userLeft.getDayLeft());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // Commits the queued delete and inserts.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        }
        finally {
            closeAllConnection(preparedStatement, statement, rs, rs1);
        }
    }
    public static void main(String[] args) throws Exception {
        // Does nothing, silently, unless there are exactly three arguments and the first parses as
        // a date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserMonthLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
