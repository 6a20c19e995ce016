/*
 * Counts, for one date and timezone, the distinct devices in dayuseractive by the five-minute slot
 * of their first activity, per platform, and also per tag when the Spark flag is set. It can leave
 * out devices listed in remove_deviceid_kudu. The exclusion join, the tag source and the branch
 * are chosen from inherited flags. The results then replace the day's rows in realtime_dad through
 * one batch of a delete plus inserts, followed by a commit.
 */
package com.fennolor.bi.computev3.cover.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealTimeDad extends SQLBase {

	private final static Logger logger = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String id, String timeZone) throws Exception {
		logger.info("start, day={}, statementId={}, timezone={}", date, id, timeZone);
		TimeUtil timeUtil = new TimeUtil();
		
		PreparedStatement preparedStatement = null;
		Statement bdStatement = null;
		ResultSet resultSet = null;
		try {
					
            String joinDelDeviceId = "";
            String whereDelDeviceId = "";
            // When adid_deviceid_num is set, a left join to the removal table with "c.deviceid is
            // null" keeps only devices that have no removal row from mOpenDate onward with
            // devicetype 1.
            if(adid_deviceid_num != null){
            	joinDelDeviceId = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid" + " and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
                whereDelDeviceId = " where c.deviceid is null ";
            }

			bdStatement = getBigDataStatement(id);
			if(ifornot_spark.equals("1")) {
				
				String tagfield="";
				String tag_inner_join="";
				// With country tagging, the tag comes from devicetag partitions mOpenDate through
				// date. Otherwise every row gets the constant tag 'nation' and falls into one tag
				// group.
				if (ifornot_country.equals("true")) {
					tagfield = " b.tagvalue as tag ";
					tag_inner_join = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + date + "') as b on a.deviceid = b.id ";
				} else {
				    tagfield = " 'nation' as tag ";
				}
				
				// Here the count is column 3 and the tag is column 4, which is why the insert puts
				// column 4 into tagvalue and column 3 into dad.
				String sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, count(distinct a.deviceid), tag from  " +
						 "(" +"select min(logtime) as logtime, " + tagfield + ", platform, deviceid" + " from dayuseractive a " + tag_inner_join +
						 " where dt = '" + date + "' and timezone = " + timeZone + "  group by tag, platform, deviceid) a" + joinDelDeviceId + whereDelDeviceId +
						 " group by fiveMinute, platform, tag";
				resultSet = bdStatement.executeQuery(sql);
				String sqlInsert = "insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?," + timeZone + ",?,0,0,?,?,?)";
				preparedStatement = getMysqlStatement(sqlInsert);
				// Queued ahead of the inserts so this day's nonzero-platform rows are cleared
				// before being rewritten. An empty result leaves them cleared.
				String sqlDelete = "delete from realtime_dad where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
				preparedStatement.addBatch(sqlDelete);
				Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
				while (resultSet.next()) {
					preparedStatement.setTimestamp(1, day);
					// Characters 11 to 15 give the slot's HH:mm, such as 23:55.
					preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
					preparedStatement.setInt(3, resultSet.getInt(2));
					preparedStatement.setString(4, resultSet.getString(4));
					preparedStatement.setInt(5, resultSet.getInt(3));
					preparedStatement.addBatch();
				}
				preparedStatement.executeBatch();
				preparedStatement.getConnection().commit();
			}else{
				 String sql = "select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, platform, count(distinct a.deviceid) from  " +
						 "(" +"select min(logtime) as logtime, platform, deviceid" + " from dayuseractive where dt = '" + date + "' and timezone = " + timeZone + "  group by platform, deviceid) a" + joinDelDeviceId + whereDelDeviceId +
						 " group by fiveMinute, platform";

					resultSet = bdStatement.executeQuery(sql);
					// The untagged table variant binds platform and count only, so the count sits
					// in parameter 4.
					String sqlInsert = "insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?," + timeZone + ",?,0,0,?,?)";
					preparedStatement = getMysqlStatement(sqlInsert);
					String sqlDelete = "delete from realtime_dad where day = '" + date + "' and timezone = " + timeZone + " and serverid = 0 and channelid = 0 and platformid != 0";
					preparedStatement.addBatch(sqlDelete);
					Timestamp day = new Timestamp(DateUtil.getDay(date).getTime());
					while (resultSet.next()) {
						preparedStatement.setTimestamp(1, day);
						preparedStatement.setString(2, resultSet.getString(1).substring(11, 16));
						preparedStatement.setInt(3, resultSet.getInt(2));
						preparedStatement.setInt(4, resultSet.getInt(3));
					
						preparedStatement.addBatch();
					}
					preparedStatement.executeBatch();
					preparedStatement.getConnection().commit();
			}

			logger.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, bdStatement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {
		// Runs only for three arguments whose first gives a non-null day from DateUtil.getDay.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new RealTimeDad().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
