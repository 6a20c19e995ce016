/*
 * Computes, for a fixed end day, how many distinct roles of each occupation on each platform were
 * active in windows that each start on a different earlier day. Up to MaxDayNums windows are
 * built, and the rows go to active_role_occupation_statistics keyed by startday and endday. Each
 * window's query runs on the big-data statement, and its rows are appended to one MySQL insert
 * batch. The batch is committed once after all windows.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleOccupationStatistics extends SQLBase {
    /**
     * Number of start-day steps taken back from the end day, which is 60 windows when SeqNum is 1.
     */
    private static final int MaxDayNums = 60;
    /**
     * Start days per query; with more than one, their selects are joined with union all into a
     * single query.
     */
    private static final int SeqNum = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String bigdata, String timezone)
            throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,bigdata,timezone);
        requireNumeric(timezone);
        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement statement = null;
        ResultSet rs = null;
        try {
            statement = getBigDataStatement(bigdata);
            ps = getMysqlStatement("insert into active_role_occupation_statistics (startday,endday,timezone,platformid,occupationid,user_number) values (?,?,"+timezone+",?,?,?)");
            // Clears all earlier rows for this end day and timezone whose platformid is not '0',
            // so a rerun does not duplicate windows.
            ps.execute("delete from active_role_occupation_statistics where endday = '"+day+"' and platformid != '0' and timezone="+timezone+"");
            for (int i = 0; i < MaxDayNums; ++i) {
                StringBuffer sb = new StringBuffer();
                for (int k = 0; k < SeqNum; ++k) {
                    boolean isFirst = (k == 0);
                    // The offset is -(i * SeqNum + k). With SeqNum 1 and i = 3, the start day is
                    // three days before day. With SeqNum 2, i = 3 and k = 1 would give an offset
                    // of -7.
                    String startDay = DateUtil.getFewDaysAgoString(day, -(i * SeqNum + k));
                    // Start days rejected by DateUtil.isOpenedDate add no select. If every start
                    // day in a group is rejected, sb stays empty and no query runs for that group.
                    if (DateUtil.isOpenedDate(startDay)) {
                        // Occupations come from every totalroleoccupation row since the inherited
                        // mOpenDate, not only the window. The where clause on b.roleid turns the
                        // left join into a match-only join, so roles with no non-null occupation
                        // are left out.
                        String prepareSql = "select '" + startDay + "', a.platform,b.occupation,count(distinct a.roleid) from (select distinct roleid,platform from dayroleactive where dt >= '" + startDay + "' and dt <= '" + day + "' and timezone="+timezone+") as a left join (select distinct occupation,roleid from totalroleoccupation where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone="+timezone+" and occupation is not null) as b on a.roleid = b.roleid where b.roleid is not null group by b.occupation,a.platform";
                        sb.append(isFirst ? "" : " union all ").append(prepareSql);
                    }
                }
                if (sb.length() > 0) {
                    rs = statement.executeQuery(sb.toString());
                    while (rs.next()) {
                        ps.setString(1,rs.getString(1));
                        // startday comes back from the query's first literal column, and endday is
                        // always the day argument.
                        ps.setString(2,day);
                        ps.setString(3,rs.getString(2));
                        ps.setInt(4,rs.getInt(3));
                        ps.setInt(5,rs.getInt(4));
                        ps.addBatch();
                    }
                }
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
            closeAllConnection(ps, statement, rs);
        }
    }

    private static void requireNumeric(String value) {
        if (value != null) {
            new BigDecimal(value);
        }
    }

    public static void main(String[] args) throws Exception {
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            ActiveRoleOccupationStatistics activeRoleOccupationStatistics = new ActiveRoleOccupationStatistics();
            activeRoleOccupationStatistics.selectAndInsertMysql(args[0],args[1],args[2]);
        }
    }
}
