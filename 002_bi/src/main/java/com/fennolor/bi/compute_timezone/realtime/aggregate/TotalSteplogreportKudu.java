/*
 * Computes, for one day and timezone, the devices first seen that day and upserts them into
 * totalsteplogreport_kudu. Earlier days are checked through totalsteplogreport_view. Six upserts
 * cover three levels (channel, platform and all devices), first from steplogreport and then from
 * deviceactive. Each upsert keeps only devices not yet recorded at that level. Every run
 * recomputes the day from its events in the source tables.
 */
package com.fennolor.bi.compute_timezone.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 截至某一天累计新增的设备（实时，写入kudu）
 *
 */
public class TotalSteplogreportKudu extends SQLBase{
    private final static Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String dateTime, String statementID, String timezone) throws Exception{
        LOGGER.info("start, day={}, statementId={}, timezone={}",
                dateTime, statementID, timezone);
        TimeUtil tu = new TimeUtil();
        // Only the given day is computed; earlier days are the offline TotalSteplogreport's.
        doCompute(dateTime, statementID, timezone);
        LOGGER.info("end, useTime={}", tu.getTimeAndReset());
    }
    private void doCompute(String dateTime, String statementID, String timezone) throws Exception {
        Statement statement = null;
        Statement bigDataStatement = null;
        // Days before the open date return before any statement is obtained, so nothing is
        // written.
        if(!DateUtil.isOpenedDate(dateTime)) {
            LOGGER.info("earlier than open date, exit!");

            return;
        }
        try {
            statement = getBigDataStatement(statementID);
            // The dt filter spans one partition on either side of dateTime. The eventtime bounds
            // are local midnight and 23:59:59 in the given timezone, so events are selected by
            // local day rather than by dt partition.
            String previousday = DateUtil.getFewDaysAgoString(dateTime, -1);
            String nextday = DateUtil.getFewDaysAgoString(dateTime, 1);
            long startTimeStamp = TimeUtil.strToTimestamp(dateTime + " 00:00:00", timezone);
    		long endTimeStamp = TimeUtil.strToTimestamp(dateTime + " 23:59:59", timezone);
            // Rows are upserted, so a rerun within the day rewrites the same keys instead of
            // doubling them and no partition has to be reset first.
            // Adds devices new on this day at channel level (serverid 0, platform 0). Each device
            // gets the channel of its earliest step event in the day. A device already at that
            // level on an earlier dt is left out by the anti-join.
            statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
                    + " select distinct '" + dateTime + "', " + timezone + ", null,0,0,A.channel,A.deviceid from ("
                    + "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
                    + " left join (select deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // Platform level: each device takes the platform of its earliest step event in the
            // day. The anti-join looks only at earlier rows with a non-zero platform and channel
            // '0', so a device already counted under any platform is skipped.
            statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
                    + " select distinct '" + dateTime + "', " + timezone + ", null,0,A.platform,'0',A.deviceid from ("
                    + "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
                    + " left join (select deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform!=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");
            
            // All-device level: adds an all-zero row for each device stepping today that has no
            // all-zero row on an earlier day. The outer distinct, with constant dt and timezone
            // columns, leaves one row per device.
            statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
                    + " select distinct '" + dateTime + "', " + timezone + ", null,0,0,'0',A.deviceid from (select distinct deviceid from steplogreport where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
                    + startTimeStamp + " and eventtime <= " + endTimeStamp + ") as A"
                    + " left join (select distinct deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + previousday + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B" 
                    + " on  A.deviceid = B.deviceid where b.deviceid is null");

			// Runs the same three levels again over deviceactive. Its anti-join reaches up to
			// dateTime itself (the kudu rows through the view), so devices the steplogreport steps
			// just upserted are not added twice. These deviceactive steps must stay after the
			// steplogreport ones.
			statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
					+ " select distinct '" + dateTime + "', " + timezone + ", null,0,0,A.channel,A.deviceid from ("
					+ "select distinct channel, deviceid from (select first_value(channel) over (partition by deviceid order by eventtime) as channel,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
					+ " left join (select deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			// Platform level from deviceactive. Because the check covers rows up to dateTime, a
			// device already given a platform row today from steplogreport keeps that platform and
			// is not upserted again with another.
			statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
					+ " select distinct '" + dateTime + "', " + timezone + ", null,0,A.platform,'0',A.deviceid from ("
					+ "select distinct platform, deviceid from (select first_value(platform) over (partition by deviceid order by eventtime) as platform,deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ")a) as A"
					+ " left join (select deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and channel='0' and platform!=0) as B"
					+ " on  A.deviceid = B.deviceid where b.deviceid is null");

			// All-device level from deviceactive: only devices without an all-zero row through
			// dateTime are added, such as a device active today that sent no step events.
			statement.execute("upsert into totalsteplogreport_kudu (dt, timezone, createday, serverid, platform, channel, deviceid)"
					+ " select distinct '" + dateTime + "', " + timezone + ", null,0,0,'0',A.deviceid from (select distinct deviceid from deviceactive where dt >= '" + previousday + "' and dt <= '" + nextday + "' and eventtime >= "
					+ startTimeStamp + " and eventtime <= " + endTimeStamp + ") as A"
					+ " left join (select distinct deviceid from totalsteplogreport_view where dt >= '" + mOpenDate + "' and dt <= '" + dateTime + "' and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B"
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
        new TotalSteplogreportKudu().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
