/*
 * Computes fourteen-day retention per platform and writes it to user_fourteen_left. Users created
 * thirteen days before the given day are counted, and so are those of them who were active on the
 * given day. ComputeUtil merges both per-platform counts into a map of UserDayLeftBean. The
 * creation day's old rows are then deleted and rewritten from that map in one batch and committed.
 * main runs the job from the command line.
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
 * user_fourteen_left
 *
 */
public class UserFourteenLeft extends SQLBase {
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
        // The creation day is thirteen days before day, so day is the fourteenth day when creation
        // counts as day one: if day is the 20th, date is the 7th.
        String date = DateUtil.getFewDaysAgoString(day, -13);
        // Returns before any connection is opened, so a creation day before the open date leaves
        // the table untouched.
        if (!DateUtil.isOpenedDate(date)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            // Parsed first because the number is concatenated into every SQL string; a non-numeric
            // timezone throws NumberFormatException here.
            int timezoneValue = Integer.parseInt(timezone);
            statement = getBigDataStatement(statementId);
            //计算用户创建数
            rs = statement.executeQuery("select platform,count(distinct userid) from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform != 0 and serverid = 0 and channel = '0' group by platform");
            Map<String, UserDayLeftBean> userLeftMap = new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(rs, userLeftMap);
            //计算当天登录的用户数
            rs1 = statement.executeQuery("select a.platform, count(distinct a.userid) from (select distinct platform,userid from totalusercreate where dt = '" + date + "' and timezone = "+ timezoneValue +" and platform!=0 and serverid=0 and channel='0') as a "
                    + " left join (select distinct userid from dayuseractive where dt = '" + day + "' and timezone = "+ timezoneValue +") b on a.userid = b.userid where b.userid is not null group by a.platform ");
            // Both queries use the same date, timezone, nonzero platform, serverid 0 and channel
            // '0' filters. The left join plus 'b.userid is not null' keeps only created users with
            // an activity row on day.
            ComputeUtil.computeLeftLoginUserNum(rs1, userLeftMap);
            //写入mysql
            preparedStatement = getMysqlStatement("insert into user_fourteen_left (day,timezone,platformid,usercreatenum,loginusernum,user_fourteen_left) values (?,"+ timezoneValue +",?,?,?,?)");
            // Queued as the first batch entry, so the old rows for this creation day are removed
            // before the inserts in the same executeBatch. Its filter matches the rows this job
            // writes, so a rerun replaces them instead of duplicating them.
            preparedStatement.addBatch("delete from user_fourteen_left where day = '" + date + "' and timezone = "+ timezoneValue +" and serverid = '0' and channelid = '0' and platformid != '0'");
            // Every inserted row is stamped with the creation day, not the given day.
            java.sql.Timestamp logdate = new java.sql.Timestamp(DateUtil.getDay(date).getTime());
            for(Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
                UserDayLeftBean userLeft = entry.getValue();
                preparedStatement.setTimestamp(1, logdate);
                preparedStatement.setString(2, userLeft.getId());
                preparedStatement.setInt(3, userLeft.getUserCreateNum());
                preparedStatement.setInt(4, userLeft.getLoginUserNum());
                // The rate is whatever the bean holds after ComputeUtil filled it.
                preparedStatement.setFloat(5, userLeft.getDayLeft());
                preparedStatement.addBatch();
            }
            preparedStatement.executeBatch();
            // Commits the batched delete and inserts.
            preparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", time.getTimeAndReset());
        }
        finally {
            closeAllConnection(preparedStatement, statement, rs, rs1);
        }
    }
    public static void main(String[] args) throws Exception {
        // With any argument count other than three, or a first argument that does not parse as a
        // date, main does nothing and reports nothing.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new UserFourteenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
