/*
 * Maintains totalsteplogreport, a per-day record of newly seen devices, by recomputing the last
 * seven day partitions up to the given day for one timezone. Each day's partition is reset to the
 * rows of a fixed base dt partition. Devices with events that local day are then appended, first
 * from steplogreport and then from deviceactive, at three levels: channel, platform and all
 * devices. A device is appended only when it is not already recorded at that level. Each anti-join
 * reads partitions written for earlier days, so the days are processed oldest first.
 */
package com.fennolor.bi.compute_timezone.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 截至某一天累计新增的设备
 *
 */
public class TotalSteplogreport extends SQLBase{
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateTime, String statementID, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                dateTime, statementID, timezone);
        TimeUtil tu = new TimeUtil();
        // For a given day D this rebuilds D minus six through D, in that order. Each later day's
        // anti-join depends on the earlier partitions already being rebuilt.
        for (int i = -6; i <= 0; i++) {
            String day = DateUtil.getFewDaysAgoString(dateTime, i);
            doCompute(day, statementID, timezone);
        }
        LOGGER.info("end, useTime={}", tu.getTimeAndReset());
    }
    private void doCompute(String dateTime, String statementID, String timezone) throws Exception {
        Statement statement = null;
        Statement bigDataStatement = null;
        // Days before the open date return before any statement is obtained. Early in the table's
        // life, the loop therefore rebuilds only the days from the open date onwards.
        if(!DateUtil.isOpenedDate(dateTime)) {
            LOGGER.info("earlier than open date, exit!");

            return;
        }
        try {
            statement = getBigDataStatement(statementID);
            // The dt filter spans one partition on either side because the eventtime bounds below
            // are the local day in timezone, which need not line up with dt partitions.
            String previousday = DateUtil.getFewDaysAgoString(dateTime, -1);
            String nextday = DateUtil.getFewDaysAgoString(dateTime, 1);
            long startTimeStamp = TimeUtil.strToTimestamp(dateTime + " 00:00:00", timezone);
    		long endTimeStamp = TimeUtil.strToTimestamp(dateTime + " 23:59:59", timezone);
            // 以 1970-01-01 分区的数据为基础覆盖当天分区
            statement.execute("insert overwrite table totalsteplogreport" +
                    " partition(dt=\'" + dateTime  + "\',timezone=" + timezone +  ")" +
                    " select null,serverid,platform,channel,deviceid" +
                    " from totalsteplogreport where dt = \'" + "1970-01-01"  +  "\'" +
                    " and timezone=" + timezone + "");
            // Channel level: each device gets the channel of its earliest step event in the day,
            // and distinct collapses the per-event rows to one per device. The anti-join on
            // deviceid alone drops devices that already hold any channel row before this day.
            statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,0,A.channel,A.deviceid from ("
                    + "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
                    + " left join (select deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // Platform level follows the same pattern with platform. Earlier rows are matched only
            // where platform is non-zero and channel is '0'.
            statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,A.platform,'0',A.deviceid from ("
                    + "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
                    + " left join (select deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform!=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // All-device level: adds one all-zero row for each device stepping today that had no
            // all-zero row before this day.
            statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
                    + " select null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ") as A"
                    + " left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");

			// These deviceactive inserts repeat the three levels. Their anti-join also covers dt =
			// dateTime, so a device just added from steplogreport is not inserted a second time.
			// For that reason they have to run after the steplogreport inserts.
			statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,0,A.channel,A.deviceid from ("
					+ "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
					+ " left join (select deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,A.platform,'0',A.deviceid from ("
					+ "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
					+ " left join (select deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and channel='0' and platform!=0) as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			statement.execute("insert into table totalsteplogreport partition(dt='" + dateTime + "',timezone=" + timezone + ")"
					+ " select null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ") as A"
					+ " left join (select distinct deviceid from totalsteplogreport where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            
        } finally {
            closeAllConnection(bigDataStatement,statement);
        }
    }

    /**
     * Exits silently on a wrong argument count or an unparseable day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            return;
        }
        if (DateUtil.getDay(args[0]) == null) {
            return;
        }
        new TotalSteplogreport().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
