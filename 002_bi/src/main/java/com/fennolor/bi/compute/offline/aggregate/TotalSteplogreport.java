/*
 * Records, for each of the last seven days, the devices first seen that day in steplogreport or
 * deviceactive, writing them into that day's partition of totalsteplogreport. selectAndInsertMysql
 * walks the days oldest first and calls doCompute for each. doCompute resets the day's partition
 * from a fixed baseline partition and then appends new devices. A device counts as new when no
 * partition from mOpenDate onward already holds a row of the same kind for it. Each new device can
 * get up to three rows: a channel row (platform 0), a platform row (channel '0') and a bare row
 * with both zero, always with serverid 0.
 */
package com.fennolor.bi.compute.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalSteplogreport extends SQLBase  {

	/**
	 * Named "calculate" rather than after the class, so the Step2 job logs through the same
	 * logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String engine) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, engine);
		// Created before the loop so the time logged at the end covers all seven days.
		TimeUtil timeUtil = new TimeUtil();

	    // 重算最近7天
	    for (int i = -6; i <= 0; i++) {
		    doCompute(DateUtil.getFewDaysAgoString(day, i), engine);
	    }
		
		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
    
    /**
     * The overwrite must run before the inserts: it replaces whatever an earlier run left in the
     * partition, so rerunning a day gives the same rows instead of duplicates. The six inserts
     * only append. They depend on running in this order, because the deviceactive queries read
     * this same partition.
     */
    private void doCompute(String day, String engine) throws SQLException {
		ResultSet rs = null;
		Statement queryStmt = null;
		Statement queryMysqlStmt = null;
		if (!DateUtil.isOpenedDate(day)) {
		}

		try {
			// One statement from the engine-selected connection is reused for every query of the
			// day.
			queryStmt = getBigDataStatement(engine);

		    // When time_zone is "20", source rows are taken by their dt partition alone and
		    // ordered by logtime. Any other value selects by an eventtime range instead.
		    if (time_zone.equals("20")) {
			    // The steplogreport anti-joins stop at yesterday, so at that point today's
			    // partition, holding only the baseline copy, is not checked.
			    String yesterday = DateUtil.getFewDaysAgoString(day, -1);
			    // 先用1970-01-01分区的数据覆盖当天分区
	    		queryStmt.execute("insert overwrite table totalsteplogreport partition(dt='" + day + "') select null,serverid,platform,channel,deviceid from totalsteplogreport where dt = '" + "1970-01-01" + "'");
			    // 新增设备的进steplogreport表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by logtime) as channel,deviceid from steplogreport where dt='" + day + "')a) as A left join (select distinct channel,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Platform row: serverid 0, the platform of the device's earliest steplogreport
			    // row by logtime, and channel '0'. It is skipped if an earlier partition already
			    // has a platform row (platform != 0, channel '0') for the device.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by logtime) as platform,deviceid from steplogreport where dt='" + day + "')a) as A left join (select distinct platform,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Bare row (0, 0, '0') for every distinct device of the day that has no bare row
			    // in an earlier partition.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt = '" + day + "') as A left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
    			// 新增设备的进deviceactive表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by logtime) as channel,deviceid from deviceactive where dt='" + day + "')a) as A left join (select distinct channel,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // For deviceactive, the anti-join reaches up to today. A device that already got
			    // its platform row from steplogreport above, or from the baseline copy, is not
			    // inserted twice.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by logtime) as platform,deviceid from deviceactive where dt='" + day + "')a) as A left join (select distinct platform,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and channel='0' and platform!=0) as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Example: a device first seen today in both sources gets its bare row from the
			    // steplogreport query above. Here it then matches today's partition in B and is
			    // dropped.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt = '" + day + "') as A left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    } else {
			    // For local day D, the scan reads partitions D-1 to D+1 and keeps only events
			    // whose eventtime falls within D in time_zone.
			    String yesterday = DateUtil.getFewDaysAgoString(day, -1);
			    String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
			    // Both bounds are converted from D's local start and end in time_zone, and the
			    // queries compare them inclusively.
			    long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
			    long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
			    // 先用1970-01-01分区的数据覆盖当天分区
	    		queryStmt.execute("insert overwrite table totalsteplogreport partition(dt='" + day + "') select null,serverid,platform,channel,deviceid from totalsteplogreport where dt = '" + "1970-01-01" + "' ");
			    // 新增设备的进steplogreport表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ")a) as A left join (select distinct channel,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Same platform-row rule as the dt-only branch, but the earliest row is chosen by
			    // eventtime within the day's range.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ")a) as A left join (select distinct platform,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    	// Bare rows for distinct devices inside the eventtime range. The anti-join still
		    	// covers only partitions up to yesterday.
		    	queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ") as A left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
    			// 新增设备的进deviceactive表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ")a) as A left join (select distinct channel,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Checks B up to today, so platform rows written from steplogreport in this pass
			    // are not repeated.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ")a) as A left join (select distinct platform,deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and channel='0' and platform!=0) as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // The last insert. After it, today's partition holds the baseline rows plus every
			    // device first seen today, one row per kind.
			    queryStmt.execute("insert into table totalsteplogreport partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + ") as A left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    }

		} finally {
			// Runs even when a query throws, so the big-data statement is handed back after every
			// day.
			closeAllConnection(queryMysqlStmt, queryStmt, rs);
		}
    }

    
	/**
	 * Expects the day and the engine as arguments. With any other argument count, or a day that
	 * DateUtil.getDay returns null for, it exits without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new TotalSteplogreport().selectAndInsertMysql(args[0], args[1]);
		}
	}

}
