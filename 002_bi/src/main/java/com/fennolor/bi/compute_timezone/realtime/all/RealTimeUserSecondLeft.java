/*
 * Computes a retention ratio for one UTC offset. The cohort is users whose totalusercreate row in
 * that offset is dated lastDay with none earlier. The retained count is the cohort users active in
 * realtime_activeuser within the local bounds of day. Their ratio is stored as one all-zero
 * server, channel and platform row of realtime_user_second_left keyed by lastDay. Both counts are
 * read first, then one batch deletes the old row and inserts the new one before the commit.
 */
package com.fennolor.bi.compute_timezone.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*次日留存*/
public class RealTimeUserSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static final String TABLE = "realtime_user_second_left";

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement insertPreparedStatement = null;
        PreparedStatement readPeriodActiveStmt = null;
        PreparedStatement userCreateStmt = null;
        ResultSet result = null;
        ResultSet userCreateResult = null;

        // lastDay keeps its dashes because it is compared with createDay and becomes the written
        // day; beforeDay is its dash-free form for logday.
        String lastDay = DateUtil.getFewDaysAgoString(day, -1);
        String beforeDay = lastDay.replaceAll("-", "");
        String afterDay = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");

        String sinceTimestamp = day+" 00:00:00";
        String untilTimestamp = day+" 23:59:59";
        long start = TimeUtil.strToTimestamp(sinceTimestamp, timezone);
        long end = TimeUtil.strToTimestamp(untilTimestamp, timezone);
        timezone = new BigDecimal(timezone.trim()).toPlainString();

        Integer userCreateNum = 0;
        Integer loginUserCreateNum = 0;

        try {
            // The self-join drops users who also have a row dated before lastDay, so a user counts
            // only on the earliest creation day; count(distinct) absorbs duplicate rows on
            // lastDay.
            String userCreateSql = "select count(distinct t.userid) from totalusercreate t "
                    + "left join totalusercreate b on t.userid = b.userid  and b.timezone = "+timezone+" and b.createDay < ? "
                    + "where t.createDay = ? and t.timezone = " +timezone+ " and b.userid is null";
            userCreateStmt = getMysqlReadStatement(userCreateSql);
            userCreateStmt.setString(1,lastDay);
            userCreateStmt.setString(2,lastDay);
            userCreateResult = userCreateStmt.executeQuery();
            // An aggregate without GROUP BY returns exactly one row, so this loop reads a single
            // count.
            while (userCreateResult.next()){
                userCreateNum = userCreateResult.getInt(1);
            }

            StringBuilder sql = new StringBuilder();
            sql.append("select count(distinct a.userid) from realtime_activeuser a ");
            // Join b must match, which keeps only users created on lastDay. Join c must miss,
            // which excludes those with an earlier creation. The active count is therefore drawn
            // from the same cohort as userCreateNum.
            sql.append("left join totalusercreate b on a.userid = b.userid and b.timezone = "+timezone+" and b.createDay = ? ");
            sql.append("left join totalusercreate c on c.userid = b.userid and c.timezone = "+timezone+" and c.createDay < ? ");
            sql.append("where a.logday >= ? and a.logday <= ? and a.eventtime >= ? and a.eventtime <= ? ");
            sql.append("and b.userid is not null and c.userid is null");

            readPeriodActiveStmt = getMysqlReadStatement(sql.toString());
            // The bind order follows the placeholders: two lastDay dates, the dash-free logday
            // bounds as strings, then the epoch bounds.
            readPeriodActiveStmt.setString(1,lastDay);
            readPeriodActiveStmt.setString(2,lastDay);
            readPeriodActiveStmt.setString(3,beforeDay);
            readPeriodActiveStmt.setString(4,afterDay);
            readPeriodActiveStmt.setLong(5,start);
            readPeriodActiveStmt.setLong(6,end);
            result = readPeriodActiveStmt.executeQuery();

            while (result.next()){
                loginUserCreateNum = result.getInt(1);
            }

            sql = new StringBuilder();
            sql.append("insert into "+TABLE+" (day,timezone,serverid,channelid,platformid,usercreatenum,loginusernum,user_second_left) ");
            sql.append("values (?,"+timezone+",?,?,?,?,?,?)");
            insertPreparedStatement = getMysqlStatement(sql.toString());
            //先删除全区全渠道的统计数据，再重新写入
            sql = new StringBuilder();
            // The delete targets lastDay, the same day the insert writes, so rerunning for one day
            // replaces its single row.
            sql.append("delete from "+TABLE+" where day = '"+lastDay+"' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'");
            insertPreparedStatement.addBatch(sql.toString());

            insertPreparedStatement.setTimestamp(1, new Timestamp(DateUtil.getDay(lastDay).getTime()));
            insertPreparedStatement.setString(2, "0");
            insertPreparedStatement.setString(3, "0");
            insertPreparedStatement.setString(4, "0");
            insertPreparedStatement.setInt(5, userCreateNum);
            insertPreparedStatement.setInt(6,loginUserCreateNum);
            // A zero cohort writes 0, because 0f/0 would give NaN. Otherwise 57 active out of 200
            // created gives 0.285, which passes through ComputeUtil.retainFourDecimal before
            // setFloat.
            if(userCreateNum == 0) {
                insertPreparedStatement.setFloat(7, 0);
            }else {
                insertPreparedStatement.setFloat(7, ComputeUtil.retainFourDecimal(loginUserCreateNum.floatValue() / userCreateNum));
            }
            insertPreparedStatement.addBatch();

            insertPreparedStatement.executeBatch();
            insertPreparedStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // All five statements and result sets are closed here, including on failure.
            closeAllConnection(insertPreparedStatement, userCreateStmt, readPeriodActiveStmt, userCreateResult, result);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3){
            // Any argument count other than three, or an unparseable day, ends the run without
            // database work.
            if (null == DateUtil.getDay(args[0])){
                return;
            }
            RealTimeUserSecondLeft compute = new RealTimeUserSecondLeft();
            compute.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
