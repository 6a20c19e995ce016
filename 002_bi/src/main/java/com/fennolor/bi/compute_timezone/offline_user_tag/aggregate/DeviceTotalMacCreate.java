/*
 * Rebuilds the tagtotalmaccreate Hive partition for one day and timezone, recording each tagged
 * device's first appearance per server, per channel, per platform and overall. After an overwrite
 * resets the partition, four inserts run in order on one statement. Each joins the day's
 * dayuseractive devices to their devicetag values, read from partitions that DeviceTag writes, and
 * drops devices already in totalmaccreate before the day at the same level. Which of serverid,
 * platform and channel hold 0 or '0' marks the level.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceTotalMacCreate extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String nasId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", day, nasId, timezone);

		TimeUtil timeUtil = new TimeUtil();

		Statement statement = null;

		try {
			statement = getBigDataStatement(nasId);
			DateUtil.getFewDaysAgoString(day, -1);

			StringBuilder sb = new StringBuilder();
			// Because of the timezone filter, only this timezone's rows are copied from the
			// 1970-01-01 partition, so a rerun replaces the day instead of appending to it.
			sb.append("insert overwrite table tagtotalmaccreate partition(dt='")
			.append(day).append("',timezone=").append(timezone)
			.append(") select null,serverid,platform,channel,deviceid,tagvalue,logtime from tagtotalmaccreate ")
			.append("where dt = '").append("1970-01-01").append("' and timezone = ").append(timezone).append("");
			statement.execute(sb.toString());
			
			sb = new StringBuilder();
			// Per-server level with platform 0 and channel '0', taking logtime as the device's
			// earliest activity on that server. B matches on both deviceid and serverid, so a
			// device already counted on server 1 but new on server 2 gets only the server 2 row.
			sb.append("insert into table tagtotalmaccreate partition(dt='")
			.append(day).append("',timezone=").append(timezone)
			.append(") select null,A.serverid,0,'0',A.deviceid,A.tagvalue,A.logtime from ")
			.append("(select serverid,deviceid,b.tagvalue,min(logtime) as logtime from dayuseractive a ")
			.append("inner join devicetag b on a.deviceid = b.id where a.dt = '").append(day).append("' and b.dt >= '")
			.append(mOpenDate).append("' and b.dt <= '").append(day).append("' and a.timezone = ").append(timezone).append(" group by serverid,b.tagvalue,deviceid) as A ")
			.append("left join (select distinct serverid,deviceid from totalmaccreate where dt >= '")
			.append(mOpenDate).append("' and dt < '").append(day).append("' and timezone = ").append(timezone)
			.append(" and serverid!=0 and platform=0 and channel='0') as B ")
			.append("on A.deviceid = B.deviceid and A.serverid = B.serverid where b.deviceid is null");

			statement.execute(sb.toString());
			
			sb = new StringBuilder();
			// Per-channel level: first_value gives each device the channel of its earliest
			// activity that day. B matches on deviceid only, so a device with any earlier
			// channel-level row is dropped whatever its channel.
			sb.append("insert into table tagtotalmaccreate partition(dt='")
			.append(day).append("',timezone=").append(timezone)
			.append(") select null,0,0,A.channel,A.deviceid,A.tagvalue,A.logtime from ")
			.append("(select channel, deviceid, b.tagvalue, min(logtime) as logtime from ")
			.append("(select first_value(channel) over (partition by deviceid order by logtime) as channel,deviceid,logtime ")
			.append("from dayuseractive where dt='").append(day).append("' and timezone = ").append(timezone).append(")a ")
			.append("inner join devicetag b on a.deviceid = b.id where b.dt >= '")
			.append(mOpenDate).append("' and b.dt <= '").append(day).append("' ")
			.append("group by channel,b.tagvalue,deviceid) as A ")
			.append("left join (select distinct channel,deviceid from totalmaccreate where dt >= '")
			.append(mOpenDate).append("' and dt < '").append(day).append("' and timezone = ").append(timezone)
			.append(" and serverid=0 and platform=0 and channel!='0') as B on A.deviceid = B.deviceid where b.deviceid is null");

			statement.execute(sb.toString());
			
			sb = new StringBuilder();
			// Per-platform level, built like the channel step, with platform taken from the
			// device's earliest activity of the day.
			sb.append("insert into table tagtotalmaccreate partition(dt='")
			.append(day).append("',timezone=").append(timezone)
			.append(") select null,0,A.platform,'0',A.deviceid,A.tagvalue,A.logtime from ")
			.append("(select platform, deviceid, b.tagvalue, min(logtime) as logtime from ")
			.append("(select first_value(platform) over (partition by deviceid order by logtime) as platform,deviceid,logtime ")
			.append("from dayuseractive where dt='").append(day).append("' and timezone = ").append(timezone).append(")a ")
			.append("inner join devicetag b on a.deviceid = b.id  where b.dt >= '")
			.append(mOpenDate).append("' and b.dt <= '").append(day).append("' ")
			.append("group by platform,b.tagvalue,deviceid) as A ")
			.append("left join (select distinct platform,deviceid from totalmaccreate where dt >= '")
			.append(mOpenDate).append("' and dt < '").append(day).append("' and timezone = ").append(timezone)
			.append(" and serverid=0 and platform!=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null");

			statement.execute(sb.toString());
			
			sb = new StringBuilder();
			// Overall level with serverid, platform and channel all zero. Every step groups by
			// tagvalue as well, so a device with several tag values across devicetag partitions
			// yields one row per value.
			sb.append("insert into table tagtotalmaccreate partition(dt='")
			.append(day).append("',timezone=").append(timezone)
			.append(") select null,0,0,'0',A.deviceid,A.tagvalue,A.logtime from ")
			.append("(select deviceid,b.tagvalue,min(logtime) as logtime from dayuseractive a inner join devicetag b on a.deviceid = b.id where a.dt = '")
			.append(day).append("' and b.dt >= '").append(mOpenDate).append("' and b.dt <= '").append(day).append("' and a.timezone = ").append(timezone).append(" " +
					"group by b.tagvalue,deviceid) as A ")
			.append("left join (select distinct deviceid from totalmaccreate where dt >= '")
			.append(mOpenDate).append("' and dt < '").append(day).append("' and timezone = ").append(timezone).append(" " +
					"and serverid=0 and platform=0 and channel='0') as B ")
			.append("on A.deviceid = B.deviceid where b.deviceid is null");
			statement.execute(sb.toString());

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
            closeAllConnection(statement);
		}
	}

	/**
	 * 入参格式  yyyy-MM-dd clusterInfo timezone
	 */
	public static void main(String[] args) throws Exception {
		
		if (null == args || args.length < 3) {
			LOGGER.error("DeviceTotalMacCreate param error !");
		} else {
			// When DateUtil.getDay returns null for args[0], nothing runs and nothing is logged.
			if(null != DateUtil.getDay(args[0])) {
				new DeviceTotalMacCreate().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
			
	}
}
