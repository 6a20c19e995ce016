/*
 * Builds, for each window ending on the given day, the number of distinct active roles per
 * platform and occupation, and rewrites the counts into active_role_occupation_statistics keyed by
 * start day and end day. One big-data query runs per window. Its rows go into a single insert
 * batch that begins with a delete of that end day's non-zero-platform rows, and everything is
 * committed once at the end.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleOccupationStatistics extends SQLBase {

	/**
	 * Number of windows. Start days run from the given day back 59 days, giving windows from one
	 * to 60 days long.
	 */
	private static final int MaxDayNums = 60;
	/**
	 * Queries combined into each big-data call. At 1, the inner loop runs once per outer step, so
	 * each step sends exactly one query.
	 */
	private static final int SeqNum = 1;
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	//活跃角色职业分布表
    @Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

        TimeUtil timer = new TimeUtil();
        PreparedStatement ps = null;
        Statement bigDataStatement = null;
        ResultSet rs = null;

        try{
            bigDataStatement = getBigDataStatement(statementId);
            String querySql = "";
            boolean isFirst = true;
            StringBuffer sqlBuffer = null;

            ps = getMysqlStatement("insert into active_role_occupation_statistics (startday,endday,timezone,platformid,occupationid,user_number) values (?,?,"+timezone+",?,?,?)");
            ps.addBatch("delete from active_role_occupation_statistics where endday = '" + day + "' and platformid != '0' and timezone="+timezone+"");

            int seqnum = 1;
            for (int i = 0; i < MaxDayNums; i++) {
                sqlBuffer = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {
                    isFirst = j == 0 ? true : false;
                    // With seqnum and SeqNum both 1, the offset is just i. For example, i = 6
                    // gives a start day six days before day, which makes a seven-day window.
                    String startday = DateUtil.getFewDaysAgoString(day, -(i * seqnum + j));
                    // Windows that would start before the open date are skipped, so close to the
                    // open date fewer than 60 windows are written.
                    if (!DateUtil.isOpenedDate(startday)) {
                        continue;
                    }
                    // The left join plus the b.roleid not null filter keeps only active roles that
                    // have an occupation row between the open date and day. A role with several
                    // occupations, or active on several platforms, counts once in each group.
                    querySql = "select '" + startday + "', a.platform,b.occupation,count(distinct a.roleid) from (select distinct roleid,platform from dayroleactive where dt >= '" + startday + "' and dt <= '" + day + "' and timezone="+timezone+") as a left join (select distinct occupation,roleid from totalroleoccupation where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and timezone="+timezone+" and occupation is not null) as b on a.roleid = b.roleid where b.roleid is not null group by b.occupation,a.platform";
                    sqlBuffer.append(isFirst ? "" : " union all ").append(querySql);
                }

                if(sqlBuffer.length() > 0) {
                    rs = bigDataStatement.executeQuery(sqlBuffer.toString());
                    while(rs.next())
                    {
                        ps.setString(1, rs.getString(1));
                        ps.setString(2, day);
                        ps.setInt(3, rs.getInt(2));
                        ps.setInt(4, rs.getInt(3));
                        ps.setInt(5, rs.getInt(4));
                        ps.addBatch();
                    }
                }
            }

            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        }
        finally {
            closeAllConnection(ps, bigDataStatement, rs);
        }
	}

    public static void main(String[] args) throws Exception{
	    if (args.length == 3) {
			if (null != DateUtil.getDay(args[0])) {
				new ActiveRoleOccupationStatistics().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}

}
