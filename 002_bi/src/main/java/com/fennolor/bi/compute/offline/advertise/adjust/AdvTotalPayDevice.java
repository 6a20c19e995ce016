/*
 * Lists the devices that paid on dt, each tagged with a type code, and copies them into the MySQL
 * table adv_totalpay_device after deleting that day's rows. A single union query in the big-data
 * store produces all three types, drawing attributes from ad_adv_totalmaccreate or
 * ad_adv_totalmacback. The results are written as one batch and committed once.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：设备统计付费和回传
 * 参数：day,statementId
 */
public class AdvTotalPayDevice extends SQLBase {

	private static final Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt,String statementId)throws Exception {

		logger.info("start, day={}, statementId={}", dt, statementId);

		TimeUtil timeUtil = new TimeUtil();

		PreparedStatement mysqlStatement      = null;
		Statement bigDataStatement      = null;
		ResultSet resultSet = null;

		try {
			bigDataStatement = this.getBigDataStatement(statementId);

			/*
			类型：
			0 新增设备付费
			1 按最近一次回传记录付费
			2 新增且无回传记录的设备付费
			 */
			resultSet = bigDataStatement.executeQuery("select distinct 0, " +
					"'" + dt + "' as paydate, " +
					"b.dt, " +
					"b.platform, " +
					"country, " +
					"tracker, " +
					"appid, " +
					"b.deviceid " +
					"from addcash a " +
					"join ad_adv_totalmaccreate b on a.deviceid = b.deviceid " +
					"where a.dt = '" + dt + "' and b.dt >= '" + mOpenDate + "' and b.dt <= '" + dt + "' " +

					"union " +

					"select distinct 1, " +
					"'" + dt + "' as paydate, " +
					"b.dt, " +
					"b.platform, " +
					"country, " +
					"tracker, " +
					"appid, " +
					"b.deviceid " +
					"from addcash a " +
					"join (select dt, platform, country, tracker, appid, deviceid, " +
					"row_number() over (partition by deviceid order by dt desc) as rn from ad_adv_totalmacback " +
					"where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')b " +
					"on a.deviceid = b.deviceid where a.dt = '" + dt + "' and rn = 1 " +

					"union " +

					"select distinct 2, " +
					"'" + dt + "' as paydate, " +
					"b.dt, " +
					"b.platform, " +
					"country, " +
					"tracker, " +
					"appid, " +
					"b.deviceid " +
					"from addcash a " +
					"join ad_adv_totalmaccreate b on a.deviceid = b.deviceid " +
					"left join (select deviceid from ad_adv_totalmacback where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')c on c.deviceid = a.deviceid" +
					" where a.dt = '" + dt + "' and b.dt >= '" + mOpenDate + "' and b.dt <= '" + dt + "' and c.deviceid is null");

			// With insert ignore, MySQL skips rows that clash on a unique key instead of failing
			// the batch.
			mysqlStatement = this.getMysqlStatement("insert ignore into adv_totalpay_device values (?,?,?,?,?,?,?,?)");
			// The delete is queued before the inserts so that a rerun replaces the day's rows
			// instead of adding to them.
			mysqlStatement.addBatch("delete from adv_totalpay_device where logdate = '" + dt + "'");
			while (resultSet.next()) {
				mysqlStatement.setInt(1, resultSet.getInt(1));
				mysqlStatement.setString(2, resultSet.getString(2));
				mysqlStatement.setString(3, resultSet.getString(3));
				mysqlStatement.setString(4, resultSet.getString(4));
				mysqlStatement.setString(5, resultSet.getString(5));
				mysqlStatement.setString(6, resultSet.getString(6));
				mysqlStatement.setString(7, resultSet.getString(7));
				mysqlStatement.setString(8, resultSet.getString(8));
				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());

		}finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		if(args.length != 2) return;

		String dt = args[0];

		if( DateUtil.getDay(dt) == null ) return;

		AdvTotalPayDevice advTotalPayDevice = new AdvTotalPayDevice();

		advTotalPayDevice.selectAndInsertMysql(dt, args[1]);
	}

}
