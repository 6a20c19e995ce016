/*
 * Records, for each of the last seven days, the devices first seen that day into that day's
 * partition of totalsteplogreportstep2. Only rows whose step codes pass the filters that
 * ComputeUtil builds from active_stepcode are counted. selectAndInsertMysql walks the days oldest
 * first and calls doCompute for each. doCompute overwrites the day's partition with a fixed
 * baseline partition, then appends channel, platform and bare rows from steplogreport and
 * deviceactive. It adds a device only where no partition from mOpenDate onward holds a row of that
 * kind for it.
 */
package com.fennolor.bi.compute.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TotalSteplogreportStep2 extends SQLBase  {

	/**
	 * Named "calculate", so this job logs through the same logger as TotalSteplogreport.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    
    @Override
    public void selectAndInsertMysql(String day, String engine) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, engine);
		// Started before the loop so the logged time spans all seven days.
		TimeUtil timeUtil = new TimeUtil();

	    // 重算最近7天
	    for (int i = -6; i <= 0; i++) {
		    doCompute(DateUtil.getFewDaysAgoString(day, i), engine);
	    }
		
		LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
	}
    
    /**
     * The overwrite comes first so that a rerun starts the partition afresh rather than adding
     * duplicates. The steplogreport inserts must precede the deviceactive ones, whose anti-joins
     * read today's partition.
     */
    private void doCompute(String day, String engine) throws SQLException {
		ResultSet rs = null;
		Statement queryStmt = null;
		Statement queryMysqlStmt = null;
		if (!DateUtil.isOpenedDate(day)) {
		}

		try {
			// A single statement from the engine-selected connection carries all seven queries of
			// the day.
			queryStmt = getBigDataStatement(engine);

			// active_stepcode is split on commas and the same list feeds both filter builders.
			// Each source table gets its own step-code filter.
			String[] stepcodeList = active_stepcode.split(",");
			// steplogreport的stepcode
			String steplogreportStepcode = ComputeUtil.getSteplogreportStepcode(stepcodeList);
			// deviceactive的stepcode
			String deviceactiveStepcode = ComputeUtil.getDeviceactiveStepcode(stepcodeList);

		    // When time_zone is "20", rows are picked by dt partition and ordered by logtime. Any
		    // other value uses an eventtime range across neighbouring partitions.
		    if (time_zone.equals("20")) {
			    // The steplogreport anti-joins check only up to yesterday. Today's partition holds
			    // just the baseline copy when they run.
			    String yesterday = DateUtil.getFewDaysAgoString(day, -1);
			    // 先用1970-01-01分区的数据覆盖当天分区
	    		queryStmt.execute("insert overwrite table totalsteplogreportstep2 partition(dt='" + day + "') select null,serverid,platform,channel,deviceid from totalsteplogreportstep2 where dt = '" + "1970-01-01" + "'");
			    // 新增设备的进steplogreport表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by logtime) as channel,deviceid from steplogreport where dt='" + day + "'" + steplogreportStepcode + ")a) as A left join (select distinct channel,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Platform row: serverid 0, the platform of the device's earliest matching
			    // steplogreport row by logtime, and channel '0'. It is skipped when an earlier
			    // platform row exists for the device.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by logtime) as platform,deviceid from steplogreport where dt='" + day + "'" + steplogreportStepcode + ")a) as A left join (select distinct platform,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Bare row (0, 0, '0') per distinct device with matching step codes, unless an
			    // earlier partition already has one.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt = '" + day + "'" + steplogreportStepcode + ") as A left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
    			// 新增设备的进deviceactive表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by logtime) as channel,deviceid from deviceactive where dt='" + day + "'" + deviceactiveStepcode + ")a) as A left join (select distinct channel,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // The deviceactive anti-join includes today. A device already given a platform row
			    // from steplogreport in this pass is not added again.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by logtime) as platform,deviceid from deviceactive where dt='" + day + "'" + deviceactiveStepcode + ")a) as A left join (select distinct platform,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and channel='0' and platform!=0) as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Example: a device seen today in both sources gets its bare row from
			    // steplogreport first. Here it finds that row in B and is skipped.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt = '" + day + "'" + deviceactiveStepcode + ") as A left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    } else {
			    // For local day D, partitions D-1, D and D+1 are scanned. The eventtime bounds
			    // then keep only events inside D in time_zone.
			    String yesterday = DateUtil.getFewDaysAgoString(day, -1);
			    String tomorrow = DateUtil.getFewDaysAgoString(day, 1);
			    // Both bounds come from D's local start and end, and the queries compare them
			    // inclusively.
			    long timestampStart = TimeUtil.strToTimestamp(day + " 00:00:00", time_zone);
			    long timestampEnd = TimeUtil.strToTimestamp(day + " 23:59:59", time_zone);
			    // 先用1970-01-01分区的数据覆盖当天分区
	    		queryStmt.execute("insert overwrite table totalsteplogreportstep2 partition(dt='" + day + "') select null,serverid,platform,channel,deviceid from totalsteplogreportstep2 where dt = '" + "1970-01-01" + "' ");
			    // 新增设备的进steplogreport表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + steplogreportStepcode + ")a) as A left join (select distinct channel,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Platform rows chosen by earliest eventtime among rows inside the range that also
			    // pass the steplogreport step-code filter.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + steplogreportStepcode + ")a) as A left join (select distinct platform,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    	// Bare rows for in-range, filtered devices. The anti-join stops at yesterday, as
		    	// in the other branch.
		    	queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + steplogreportStepcode + ") as A left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + yesterday + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
    			// 新增设备的进deviceactive表，channel、platform取第一条有值的
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,A.channel,A.deviceid from (select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + deviceactiveStepcode + ")a) as A left join (select distinct channel,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Reads B up to today, so platform rows written from steplogreport above are not
			    // repeated.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,A.platform,'0',A.deviceid from (select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + deviceactiveStepcode + ")a) as A left join (select distinct platform,deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and channel='0' and platform!=0) as B on  A.deviceid = B.deviceid where b.deviceid is null");
			    // Final insert of the day. The partition then holds the baseline rows plus each
			    // device first seen today, one row per kind.
			    queryStmt.execute("insert into table totalsteplogreportstep2 partition(dt='" + day + "') select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt >= '" + yesterday + "' and dt <= '" + tomorrow + "' and eventtime >= " + timestampStart + " and eventtime <= " + timestampEnd + deviceactiveStepcode + ") as A left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + day + "' and serverid=0 and platform=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null");
		    }

		} finally {
			// Runs whether or not a query throws, releasing the day's big-data statement before
			// the next day starts.
			closeAllConnection(queryMysqlStmt, queryStmt, rs);
		}
    }

    
	/**
	 * Takes the day and the engine. It does nothing unless exactly two arguments are given and
	 * DateUtil.getDay accepts the first.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new TotalSteplogreportStep2().selectAndInsertMysql(args[0], args[1]);
		}
	}

}
