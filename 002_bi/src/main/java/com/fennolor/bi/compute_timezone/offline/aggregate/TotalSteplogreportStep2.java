/*
 * Rebuilds the partitions of totalsteplogreportstep2 for seven consecutive days ending at the
 * given day in one timezone, keeping only source events that meet extra step-code conditions.
 * selectAndInsertMysql runs the days oldest first through doCompute. doCompute resets the day's
 * partition to the baseline rows, then appends devices first seen that local day in steplogreport
 * and then in deviceactive. Rows sit at three levels with serverid 0: channel (platform 0),
 * platform (channel '0') and overall (both zero). Each day's dedup reads earlier partitions, so
 * the day order matters.
 */
package com.fennolor.bi.compute_timezone.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 截至某一天累计新增的符合步骤条件的设备
 *
 */
public class TotalSteplogreportStep2 extends SQLBase{
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Offsets -6 to 0 carry the same sign that gives previousday, so days run from oldest to
     * dateTime. This lets each day deduplicate against freshly rebuilt earlier days. An exception
     * stops the rest.
     */
    @Override
    public void selectAndInsertMysql(String dateTime, String statementID, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                dateTime, statementID, timezone);
        // Timer whose elapsed time is logged once all days are done.
        TimeUtil tu = new TimeUtil();
        for (int i = -6; i <= 0; i++) {
            String day = DateUtil.getFewDaysAgoString(dateTime, i);
            doCompute(day, statementID, timezone);
        }
        LOGGER.info("end, useTime={}", tu.getTimeAndReset());
    }
    /**
     * Builds one day's partition; days before the open date are skipped with only a log line.
     */
    private void doCompute(String dateTime, String statementID, String timezone) throws Exception {
        Statement statement = null;
        Statement bigDataStatement = null;
        if(!DateUtil.isOpenedDate(dateTime)) {
            LOGGER.info("earlier than open date, exit!");

            return;
        }
        try {
            statement = getBigDataStatement(statementID);
            // Sources are read over dt from the day before to the day after, so events of this
            // local day held in a neighbouring partition are kept; the eventtime bounds then trim
            // to the local day. For day D, dt spans D-1 to D+1.
            String previousday = DateUtil.getFewDaysAgoString(dateTime, -1);
            String nextday = DateUtil.getFewDaysAgoString(dateTime, 1);
            long startTimeStamp = TimeUtil.strToTimestamp(dateTime + " 00:00:00", timezone);
    		long endTimeStamp = TimeUtil.strToTimestamp(dateTime + " 23:59:59", timezone);
    		// The inherited comma-separated active_stepcode is split and turned into two SQL
    		// fragments: codition1 for steplogreport and codition2 for deviceactive. Each is
    		// pasted straight after the eventtime upper bound in every source query, so it must be
    		// empty or start with a space and an and-clause.
    		String[] tmp = active_stepcode.split(",");
            String codition1 = ComputeUtil.getSteplogreportStepcode(tmp);
            String codition2 = ComputeUtil.getDeviceactiveStepcode(tmp);
            // 以 1970-01-01 分区的数据为基础覆盖当天分区
            statement.execute("insert overwrite table totalsteplogreportstep2" +
                    " partition(dt=\'" + dateTime  + "\',timezone=" + timezone +  ")" +
                    " select null,serverid,platform,channel,deviceid" +
                    " from totalsteplogreportstep2 where dt = \'" + "1970-01-01"  +  "\'" +
                    " and timezone=" + timezone + "");
            // Channel level: first_value gives each matching device the channel of its earliest
            // event, and distinct keeps one row per device. Devices with a channel-level row
            // between the open date and the previous day are left out. The overwrite just above
            // means a rerun replaces this partition instead of adding to it.
            statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,0,A.channel,A.deviceid from ("
                    + "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + codition1 + ")a) as A"
                    + " left join (select deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // Platform level: the platform of the earliest matching event is written with channel
            // '0', skipping devices already holding a platform-level row.
            statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,A.platform,'0',A.deviceid from ("
                    + "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + codition1 + ")a) as A"
                    + " left join (select deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform!=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // Overall level: matching devices without an earlier all-zero row.
            statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + codition1 + ") as A"
                    + " left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");

			// The deviceactive passes use codition2 and dedup through dateTime inclusive, so
			// devices just written by the steplogreport statements above are not inserted twice.
			// This requires these statements to run after those.
			statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,0,A.channel,A.deviceid from ("
					+ "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + codition2 + ")a) as A"
					+ " left join (select deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B" 
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			// Platform level from deviceactive, matched against platform-level rows up to today.
			statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,A.platform,'0',A.deviceid from ("
					+ "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + codition2 + ")a) as A"
					+ " left join (select deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and channel='0' and platform!=0) as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			// Overall level from deviceactive, matched against all-zero rows up to today.
			statement.execute("insert into table totalsteplogreportstep2 partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + codition2 + ") as A"
					+ " left join (select distinct deviceid from totalsteplogreportstep2 where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            
        } finally {
            // Runs on success and failure alike; an exception still reaches the loop and stops it.
            closeAllConnection(bigDataStatement,statement);
        }
    }

    /**
     * Needs exactly a day, a statement id and a timezone, and the day must be readable by
     * DateUtil.getDay; otherwise it returns without output.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }
        new TotalSteplogreportStep2().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
