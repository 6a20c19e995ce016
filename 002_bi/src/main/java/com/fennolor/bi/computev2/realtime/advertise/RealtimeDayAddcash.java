/*
 * Upserts one day's recharge totals into dayaddcash_kudu. Each row is one server, platform,
 * channel and device, and holds the summed cashadd and the count of distinct logid values from
 * addcash_view. In multi-timezone mode the day's events are picked by a dt window plus an
 * eventtime range; otherwise they are picked by the dt partition alone. Each device is also mapped
 * to an olddeviceid through totalnotracknewdevice_kudu.
 */
package com.fennolor.bi.computev2.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时当天充值: per server, platform, channel and device, written to dayaddcash_kudu.
 */
public class RealtimeDayAddcash extends SQLBase {
    private static final Logger LOGGER= LoggerFactory.getLogger("calculate");

    @Override
    public  void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception
    {
        LOGGER.info("start, day={}, statementId={}, timezone={}",day,statementId,timezone);
        TimeUtil timeUtil=new TimeUtil();

        ResultSet result = null;
        Statement statement = null;

        try {
            String where_sql="";
            // In multi-timezone mode the dt range only narrows the partitions read, from the day
            // at offset -1 to the one at +1. The eventtime bounds then keep just the events
            // between day's 00:00:00 and 23:59:59 in the given timezone, both ends inclusive.
            if ("true".equals(is_multi_timezone))
            {
                String btime=DateUtil.getFewDaysAgoString(day, -1);
                String etime= DateUtil.getFewDaysAgoString(day,1);

                long stime= TimeUtil.strToTimestamp(day +" 00:00:00",timezone);
                long sendtime=TimeUtil.strToTimestamp(day +" 23:59:59",timezone);

                where_sql=" dt >= '"+btime+"' and dt <= '"+etime+"' and eventtime >= "+stime+" and eventtime <= "+sendtime+" ";
            }
            else
            {
                // Otherwise the day is the whole dt partition, with no eventtime check.
                where_sql=" dt = '" + day + "' ";
            }

            statement=getBigDataStatement("3");
            // The match ignores case. With any other value the upsert is skipped and the end is
            // still logged.
            if ("fennolor".equalsIgnoreCase(ComputeUtil.getSystemConfig("adv_third_media")))
            {
                // A device with no matching row in totalnotracknewdevice_kudu keeps its own
                // deviceid as olddeviceid. A matching row needs dt on or before day and trackdt
                // empty or later than day. Summed cashadd and nums are cast to int.
                statement.execute("upsert into dayaddcash_kudu "
                        + "(dt, timezone, serverid, deviceid, olddeviceid, cashadd, nums, platform, channel) select '" + day + "', " + timezone
                        + ", a.serverid, a.deviceid, ifnull(b.olddeviceid, a.deviceid), cast(a.cashadd as int), "
                        + "cast(nums as int), a.platform, a.channel from (select serverid, platform, channel, "
                        + "deviceid, sum(cashadd) as cashadd, count(distinct logid) as nums from addcash_view where "
                        + where_sql + " group by serverid, platform, channel, deviceid)a left join (select * from "
                        + "totalnotracknewdevice_kudu where dt <= '" + day + "' and (trackdt = '' or trackdt > '"
                        + day + "'))b on a.deviceid = b.newdeviceid");
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        }
        finally
        {
            closeAllConnection(null,statement, result);
        }
    }

    public static void main(String[] args) throws Exception {
        // Expects day, statementId and timezone. A wrong count or an unreadable day ends the run
        // silently.
        if (args.length!=3 || null==DateUtil.getDay(args[0])) {
            return;
        }

        RealtimeDayAddcash realtimeDayAddcash=new RealtimeDayAddcash();
        realtimeDayAddcash.selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
