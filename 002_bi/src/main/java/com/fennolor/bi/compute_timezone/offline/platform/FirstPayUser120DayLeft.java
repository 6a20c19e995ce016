/*
 * Measures, per platform, how many users who appear in payuser on a cohort day appear in
 * dayuseractive on the run day, and stores the counts and rate in firstpay_user_120day_left.
 * selectAndInsertMysql counts cohort payers per platform into a map. It then adds the retained
 * counts from a join against the run day's activity. Finally it replaces the cohort day's platform
 * rows. main starts one run from the command line.
 */
package com.fennolor.bi.compute_timezone.offline.platform;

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
 * <p>新增付费120天留存</p>
 */
public class FirstPayUser120DayLeft extends SQLBase {


	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementid,String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement	= null;
		Statement bigdataStatement			= null;
		ResultSet resultSet					= null;
		ResultSet loginResultSet			= null;

        // The cohort day is derived from the run day with offset -119. The payer query, the delete
        // and the stored day use it; only the activity filter uses day.
        String cohortDay	= DateUtil.getFewDaysAgoString(day,-119);
        // An early cohort day ends the run before any statement is opened, so existing rows stay
        // untouched.
        if(!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
			bigdataStatement  = getBigDataStatement(statementid);
            //获取付费用户的数量
            String requestSql = "select platform,count(distinct userid) from payuser where dt= '" + cohortDay + "' and timezone="+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform order by platform";
            // The order by platform does not fix the insert order, because rows pass through a
            // HashMap before being written.
            resultSet = bigdataStatement.executeQuery(requestSql);
            Map<String,UserDayLeftBean> userInfoMap= new HashMap<String,UserDayLeftBean>();
            // ComputeUtil fills the map from this result. It must run before
            // computeLeftLoginUserNum, which receives the same map.
            ComputeUtil.computeLeftUserCreateNum(resultSet,userInfoMap);

            //获取留存登录用户的数量
            requestSql = "select a.platform,count(distinct a.userid) from (select distinct platform,userid from payuser where dt= '" + cohortDay + "' and timezone="+timezone+" and platform != 0 and serverid = 0 and channel = '0') as a left join " +
                    "(select distinct userid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and platform != 0) b on a.userid = b.userid where b.userid is not null group by a.platform";
            // The left join plus b.userid is not null keeps only cohort payers who are active on
            // the run day on a platform other than 0. A platform with none of them yields no row.
            loginResultSet	= bigdataStatement.executeQuery(requestSql);

            ComputeUtil.computeLeftLoginUserNum(loginResultSet, userInfoMap);
            // Placeholders: 1 cohort day, 2 platform id, 3 cohort payer count (beforenum), 4
            // retained count (afternum), 5 rate (leftnum).
            String sqlInsert = "insert into firstpay_user_120day_left (day,timezone,platformid,beforenum,afternum,leftnum) values (?,"+timezone+",?,?,?,?)";
			mysqlStatement  			  = getMysqlStatement(sqlInsert);
            // The delete is queued ahead of the inserts in the same batch, so a rerun for this
            // cohort day and timezone replaces its platform rows instead of duplicating them.
            mysqlStatement.addBatch("delete from firstpay_user_120day_left where day = '" + cohortDay + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone);

            // Rows are filed under the cohort day, not the run day.
            java.sql.Timestamp orderTime = new java.sql.Timestamp(DateUtil.getDay(cohortDay).getTime());
            for (Map.Entry<String,UserDayLeftBean> entry : userInfoMap.entrySet()) {
                UserDayLeftBean record	= entry.getValue();
                mysqlStatement.setTimestamp(1, orderTime);
                mysqlStatement.setString(2, record.getId());
                mysqlStatement.setInt(3, record.getUserCreateNum());
                mysqlStatement.setInt(4, record.getLoginUserNum());
                mysqlStatement.setFloat(5, record.getDayLeft());
                mysqlStatement.addBatch();
            }

            // The delete and all inserts go in one executeBatch, followed by a single commit.
            mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on success or failure and receives every statement and result set, including
			// any still null.
			closeAllConnection(mysqlStatement,bigdataStatement,resultSet,loginResultSet);
		}
	}

	public static void main(String[] args) throws Exception
	{
		// main returns without work unless it gets exactly three arguments and DateUtil.getDay
		// returns non-null for the day.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		FirstPayUser120DayLeft demo = new FirstPayUser120DayLeft();
		demo.selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
