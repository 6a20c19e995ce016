/*
 * Computes, per platform, how many devices that appear in totalmaccreate on a cohort day also
 * appear in dayuseractive on the run day, and writes the counts and rate to two MySQL tables.
 * selectAndInsertMysql first counts created devices per platform into a map. It then adds the
 * retained counts for the same platforms to that map. Finally it replaces the cohort day's
 * platform rows in device_third_left and realtime_mac_third_left. main runs it for a day,
 * statement id and timezone taken from the command line.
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
 * <p>设备第三天的登录留存</p>
 */
public class DeviceThirdLeft extends SQLBase {


	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementid,String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementid, timezone);
		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement = null;
		PreparedStatement mysqlStatementRealtime = null;
		Statement bigdataStatement = null;
		ResultSet resultSet = null;
		ResultSet loginResultSet = null;

        // DateUtil derives the cohort day from the run day with an offset of -2. The cohort query,
        // the deletes and the stored day all use cohortDay; only the activity lookup uses day
        // itself.
        String cohortDay	= DateUtil.getFewDaysAgoString(day,-2);
        // An early cohort day ends the run before any statement is opened, so nothing is deleted
        // or written.
        if(!DateUtil.isOpenedDate(cohortDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            //获取创建设备的数量
            String requestSql = "select platform,count(distinct deviceid) from totalmaccreate where dt = '" + cohortDay + "' and timezone="+timezone+" and platform != 0 and serverid = 0 and channel = '0' group by platform";
			bigdataStatement  = getBigDataStatement(statementid);
            resultSet = bigdataStatement.executeQuery(requestSql);
            // ComputeUtil fills this map from the create-count rows. The login pass below receives
            // the same map, so the two ComputeUtil calls must run in this order.
            Map<String,UserDayLeftBean> userInfoMap	= new HashMap<String,UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(resultSet,userInfoMap);

            //获取留存登录设备的数量
            requestSql = "select a.platform,count(distinct a.deviceid) from (select distinct platform,deviceid from totalmaccreate where dt = '" + cohortDay + "' and timezone="+timezone+" and platform != 0 and serverid = 0 and channel = '0') as a left join " +
                    "(select distinct deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.platform";
			// The left join followed by b.deviceid is not null keeps only cohort devices found in
			// dayuseractive on the run day, so a platform's count here never exceeds its create
			// count. A platform with no such device returns no row.
			loginResultSet	= bigdataStatement.executeQuery(requestSql);
            ComputeUtil.computeLeftLoginUserNum(loginResultSet, userInfoMap);
            // Timezone is written into the SQL text. The placeholders are 1 day, 2 platform id, 3
            // create count, 4 login count and 5 rate.
            String sqlInsert = "insert into device_third_left (day,timezone,platformid,devicecreatenum,logindevicenum,device_third_left) values (?,"+timezone+",?,?,?,?)";
			mysqlStatement  			  = getMysqlStatement(sqlInsert);
            // The delete is queued ahead of every insert in this batch. A rerun for the same
            // cohort day and timezone therefore replaces the platform rows (platformid != '0')
            // instead of adding duplicates.
            mysqlStatement.addBatch("delete from device_third_left where day = '" + cohortDay + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone);

            String sqlInsertRealtime = "insert into realtime_mac_third_left (day,timezone,serverid,channelid,platformid,maccreatenum,loginmacnum,mac_third_left) values (?,"+timezone+",'0','0',?,?,?,?)";
			mysqlStatementRealtime = getMysqlStatement(sqlInsertRealtime);
            mysqlStatementRealtime.addBatch("delete from realtime_mac_third_left where day = '" + cohortDay + "' and timezone = "+timezone + " and serverid = '0' and channelid = '0' and platformid != '0'");
            // Rows are stamped with the cohort day, not the run day, so a result is filed under
            // the day the devices were counted as created.
            java.sql.Timestamp orderTime = new java.sql.Timestamp(DateUtil.getDay(cohortDay).getTime());

            // HashMap iteration decides the insert order. Each entry is written with identical
            // values to both batches.
            for (Map.Entry<String,UserDayLeftBean> entry : userInfoMap.entrySet()) {
                UserDayLeftBean record	= entry.getValue();
                mysqlStatement.setTimestamp(1, orderTime);
                mysqlStatement.setString(2, record.getId());
                mysqlStatement.setInt(3, record.getUserCreateNum());
                mysqlStatement.setInt(4, record.getLoginUserNum());
                mysqlStatement.setFloat(5, record.getDayLeft());
                mysqlStatement.addBatch();

                mysqlStatementRealtime.setTimestamp(1, orderTime);
                mysqlStatementRealtime.setString(2, record.getId());
                mysqlStatementRealtime.setInt(3, record.getUserCreateNum());
                mysqlStatementRealtime.setInt(4, record.getLoginUserNum());
                mysqlStatementRealtime.setFloat(5, record.getDayLeft());
                mysqlStatementRealtime.addBatch();
            }

            // The two tables are committed separately. If the realtime batch fails after this
            // commit, device_third_left keeps its new rows.
            mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			mysqlStatementRealtime.executeBatch();
			mysqlStatementRealtime.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on success and on exception, and receives every statement and result set,
			// including those still null because an earlier step threw.
			closeAllConnection(mysqlStatement,mysqlStatementRealtime,bigdataStatement,resultSet,loginResultSet);
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Exactly three arguments are expected: day, statement id and timezone. Any other count,
		// or a day for which DateUtil.getDay returns null, makes main return without doing
		// anything.
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
		DeviceThirdLeft demo = new DeviceThirdLeft();
		demo.selectAndInsertMysql(args[0], args[1],args[2]);
	}
}
