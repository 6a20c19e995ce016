/*
 * Builds one day's partition of an ad-attributed new-user table in the big-data store. An insert
 * overwrite first resets partition dt, then an insert appends the users created on dt whose device
 * already appears in the device table built by AdvNewMac. The tracker flag selects
 * ad_adv_totalusercreate or bi_ad_adv_totalusercreate. Both branches read that device table, so
 * AdvNewMac must have run for dt first.
 */
package com.fennolor.bi.compute.offline.advertise.adjust;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能：新增用户
 * 参数：dt,statementId
 */
public class AdvNewUser extends SQLBase {

	private static final Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String dt, String statementId)throws Exception {

		logger.info("start, day={}, statementId={}", dt, statementId);

		TimeUtil timeUtil = new TimeUtil();

		Statement bigDataStatement = null;

		try {
			bigDataStatement = this.getBigDataStatement(statementId);

			String yesterday = DateUtil.getFewDaysAgoString(dt, -1);

			if(tracker.equals("true")) {
				//全量
				bigDataStatement.execute("insert overwrite table ad_adv_totalusercreate " +
						"partition(dt='" + dt + "') " +
						"select null, " +
						"platform, " +
						"country, " +
						"tracker, " +
						"deviceid, " +
						"userid, " +
						"serverid, " +
						"appid from ad_adv_totalusercreate " +
						"where dt = '" + "1970-01-01" + "' ");

				//增量
				StringBuilder bigDataStringBuilder = new StringBuilder();
				bigDataStringBuilder.append("insert into table ad_adv_totalusercreate" +
						" partition(dt='" + dt + "') ");



				// newuserdata holds the userids created on dt at serverid 0 and platform 0,
				// limited to the channels in project_channel when it is set and to channel '0'
				// otherwise.
				bigDataStringBuilder.append("with newuserdata as ( ");
				bigDataStringBuilder.append("select userid from totalusercreate where dt = '" + dt + "' ");

				if(project_channel != null && !project_channel.equals("")) {
					bigDataStringBuilder.append("and serverid = 0 and platform = 0 " +
							"and channel in " + getChannel(project_channel) + " ");
				} else {
					bigDataStringBuilder.append("and serverid = 0 and platform = 0 and channel = '0' ");
				}

				bigDataStringBuilder.append(") ");

				// Each user is tied to one device: first_value over userid ordered by logtime
				// takes the first deviceid the user logged on dt in dayuseractive. That device
				// must appear in some ad_adv_totalmaccreate partition from mOpenDate through dt;
				// distinct folds repeats when it sits in several partitions with the same
				// attributes.
				bigDataStringBuilder.append("select distinct null, " +
						"platform, " +
						"country, " +
						"tracker, " +
						"deviceid, " +
						"b.userid, " +
						"serverid, " +
						"appid " +

						"from ( " +

						//分cp的deviceid
						"select " +
						"platform, " +
						"country, " +
						"tracker, " +
						"d.deviceid, " +
						"userid, " +
						"serverid, " +
						"appid from ( " +

						"select distinct platform, country, tracker, appid, deviceid,serverid from ad_adv_totalmaccreate " +
						"where dt >= '" + mOpenDate + "' and dt <= '" + dt + "')a " +

						"inner join " +

						"( " +
						"select userid, first_value(deviceid) over (partition by userid order by logtime)deviceid  from dayuseractive " +
						"where dt = '" + dt + "' and deviceid != '00000000-0000-0000-0000-000000000000')d on a.deviceid = d.deviceid)b " +

						"inner join newuserdata c on b.userid = c.userid");

				bigDataStatement.execute(bigDataStringBuilder.toString());

			}else {
				//全量
				bigDataStatement.execute("insert overwrite table bi_ad_adv_totalusercreate " +
						"partition(dt='" + dt + "') " +
						"select createday," +
						"platform, " +
						"networkname, " +
						"country, " +
						"campaignname, " +
						"adgroup, " +
						"creativename," +
						"deviceid," +
						"userid from bi_ad_adv_totalusercreate where dt = '" + yesterday + "' ");

				//增量
				StringBuilder bigDataStringBuilder = new StringBuilder();
				bigDataStringBuilder.append("insert into table bi_ad_adv_totalusercreate" +
						" partition(dt='" + dt + "') ");

				bigDataStringBuilder.append("with newuserdata as ( ");
				bigDataStringBuilder.append("select userid, dt as createday from totalusercreate where dt = '" + dt + "' " +
						"and serverid = 0 and platform = 0 and channel = '0' ");
				bigDataStringBuilder.append(") ");

				// Devices are read from partition dt of bi_ad_adv_totalmaccreate alone, since that
				// partition already carries earlier devices forward. The insert is positional, so
				// networkname stays before country to match the column order copied above.
				bigDataStringBuilder.append("select distinct createday, " +
						"platform, " +
						"networkname, " +
						"country, " +
						"campaignname, " +
						"adgroup, " +
						"creativename, " +
						"deviceid, " +
						"b.userid from ( " +

						//分cp的deviceid
						"select " +
						"platform, " +
						"networkname, " +
						"country, " +
						"campaignname, " +
						"adgroup, " +
						"creativename, " +
						"d.deviceid, " +
						"userid from ( " +

						"select distinct platform, networkname, country, campaignname, adgroup, creativename, deviceid from bi_ad_adv_totalmaccreate " +
						"where dt = '" + dt + "')a " +

						"inner join " +

						"( " +
						"select userid, first_value(deviceid) over (partition by userid order by logtime)deviceid from dayuseractive " +
						"where dt = '" + dt + "' and deviceid != '00000000-0000-0000-0000-000000000000')d on a.deviceid = d.deviceid)b " +

						"inner join newuserdata c on b.userid = c.userid");

				bigDataStatement.execute(bigDataStringBuilder.toString());
			}

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());

		} finally {
			closeAllConnection(bigDataStatement);
		}
	}

	/*
	获取渠道
	 */
	private String getChannel(String channel) {
		// "a,b" becomes "('a','b')" once the trailing comma is cut.
		String[] split = channel.split(",");

		StringBuilder s = new StringBuilder();
		s.append("(");

		for (String aSplit : split) {
			s.append("'").append(aSplit).append("',");
		}

		return s.substring(0, s.length() - 1) + ")";
	}

	public static void main(String[] args)  throws Exception{
		// Needs exactly dt and statementId; it returns silently otherwise or when DateUtil.getDay
		// returns null for dt.
		if(args.length != 2) return;

		String dt = args[0];

		if( DateUtil.getDay(dt) == null ) return;

		AdvNewUser advNewUser = new AdvNewUser();

		advNewUser.selectAndInsertMysql(dt, args[1]);
	}
}
