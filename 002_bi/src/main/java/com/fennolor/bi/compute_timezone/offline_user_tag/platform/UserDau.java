/*
 * Builds, for end day D, active-user counts per platform and tag over windows starting 0 to 59
 * days before D, reading distinct users from tagdayuseractive for the given offset. The start
 * dates are grouped five at a time into one union-all query, so up to twelve queries run in turn
 * on the same big-data statement. Every result row is added to one MySQL batch behind a delete for
 * end day D and the offset, and the batch is then run and committed once at the end.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recomputes active-user counts per platform and tag for windows ending on the given day, starting
 * from 0 to 59 days before it, replacing earlier rows for that end day and time zone.
 */
public class UserDau extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 60天 统计一遍
     */
    private static final int MaxDayNums = 60;
    /**
     * 步长5天
     */
    private static final int SeqNum = 5;

    @Override
    public void selectAndInsertMysql(String day, String bigDataLabel, String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigDataLabel, timeZone);
        // Rejects a non-numeric offset before it is concatenated into the SQL below; the
        // BigDecimal constructor accepts no surrounding spaces, so " 8" fails here as well.
        checkTimeZone(timeZone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement stmt = null;
        Statement stmtTBase = null;
        ResultSet rs = null;
        try {
            stmtTBase = getBigDataStatement(bigDataLabel);
            String sql = "insert into dau_tag (startday,endday,timezone,serverid,channelid,platformid,tagvalue,dau) values (?,?," + timeZone + ",'0','0',?,?,?)";
            stmt = getMysqlStatement(sql);
            String delSql = "delete from dau_tag where endday = '" + day + "' and platformid != '0' and serverid = '0' and channelid = '0' and timezone=" + timeZone + "";
            stmt.addBatch(delSql);

            // MaxDayNums / SeqNum gives 12 steps; step s with index i uses a start date s*5+i days
            // before D, so step 2, index 3 covers D-13 through D.
            for (int step = 0; step < MaxDayNums / SeqNum; step++) {
                StringBuffer sqls = new StringBuffer();
                for (int index = 0; index < SeqNum; index++) {
                    boolean isFirst = index == 0 ? true : false;
                    String startDt = DateUtil.getFewDaysAgoString(day, -(step * SeqNum + index));
                    // Start dates that fail the open-date check are left out of the union, and a
                    // step where all five fail runs no query.
                    if (DateUtil.isOpenedDate(startDt)) {
                        sql = "select '" + startDt + "',platform, tagvalue, count(distinct userid) from tagdayuseractive " +
                                "where dt >= '" + startDt + "' and dt <= '" + day + "' and timezone=" + timeZone + " group by platform,tagvalue";
                        // The first select of a step gets no union all prefix, so the combined
                        // text stays one valid query.
                        sqls.append(isFirst ? "" : " union all ").append(sql);
                    }
                }
                if (sqls.length() > 0) {
                    // startday,endday,platformid,tagvalue,dau:
                    rs = stmtTBase.executeQuery(sqls.toString());
                    while (rs.next()) {
                        String tag = null == rs.getString(3) ? "Unknown" : rs.getString(3);
                        stmt.setString(1, rs.getString(1));
                        // Every row shares end day D; only the start day, taken from the literal
                        // selected in column 1, differs between windows.
                        stmt.setString(2, day);
                        stmt.setString(3, rs.getString(2));
                        stmt.setString(4, tag);
                        stmt.setInt(5, rs.getInt(4));
                        stmt.addBatch();
                    }
                }
            }
            stmt.executeBatch();
            stmt.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(stmt, stmtTBase, rs);
        }
    }

    private static void checkTimeZone(String timeZone) {
        try {
            new BigDecimal(timeZone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("timezone must be numeric: " + timeZone, e);
        }
    }

    public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments and a day that parses; otherwise it returns
        // without doing any work.
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            UserDau job = new UserDau();
            job.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
