/*
 * Computes next-day retention per platform into user_second_left. Users created the day before the
 * given day are counted, along with how many of them appear in dayuseractive on the given day.
 * ComputeUtil merges the two per-platform counts into UserDayLeftBean entries, and each entry
 * becomes one batched insert. The batch first deletes that creation day's platform rows, and
 * everything is committed together.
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
 * user_second_left
 */

public class UserSecondLeft extends SQLBase {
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
        Statement sudyAreaStatement = null;
        Statement statement = null;
        ResultSet rs = null;
        ResultSet rs1 = null;
        // Offset 1: if day is the 2nd, date is the 1st, so retention is measured on the day after
        // creation.
        String date = DateUtil.getFewDaysAgoString(day, -1);
        // Exits before the try, so no connection is opened and nothing needs closing.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
            // Must be an integer, because it is concatenated into the SQL strings below and into
            // the insert text.
            int timezoneValue = Integer.parseInt(timezone);
            statement = getBigDataStatement(statementId);
            //计算用户创建数
            rs = statement.executeQuery("select platform,count(distinct userid) from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform != 0 and serverid = 0 and channel = '0' group by platform");
            Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
            // Fills userLeftMap with the per-platform creation counts read from rs.
            ComputeUtil.computeLeftUserCreateNum(rs, userLeftMap);
            //计算当天登录的用户数
            rs1 = statement.executeQuery("select a.platform, count(distinct a.userid) from (select distinct platform,userid from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform!=0 and serverid=0 and channel='0') as a "
                    + " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = "+ timezoneValue +") b on a.userid = b.userid where b.userid is not null group by a.platform ");
            // Adds the per-platform login counts from rs1 to the same map. rs1 counts only users
            // created on date who also have an activity row on day.
            ComputeUtil.computeLeftLoginUserNum(rs1, userLeftMap);
            //写入mysql
            preparedStatement = getMysqlStatement("insert into user_second_left (day,timezone,platformid,usercreatenum,loginusernum,user_second_left) values (?,"+ timezoneValue +",?,?,?,?)");
            // The delete runs first within the batch and uses the same serverid, channelid and
            // nonzero platform filter the inserts produce, so a rerun replaces earlier output.
            preparedStatement.addBatch("delete from user_second_left where day = '" + date + "' and timezone = "+ timezoneValue +" and serverid = '0' and channelid = '0' and platformid != '0'");
            // Rows carry the creation day as their day value.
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
            // Commits the delete together with the inserts.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        }finally {
            closeAllConnection(preparedStatement, sudyAreaStatement, statement, rs, rs1);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and the first parses as a date.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
