/*
 * Re-attributes existing devices to ad events inside an attribution window and upserts them, with
 * the day's active serverid, into ad_adv_totalmaccreate_back_kudu. selectAndInsertMysql builds two
 * dt/eventtime predicates from the inherited multi-timezone settings and attributionWindowPeriod.
 * attributionAgain then splices them into two upserts. Nothing is written when the window period
 * is zero.
 */
package com.fennolor.bi.compute_timezone.realtime.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeAdvNewMacBack extends SQLBase{
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    @Override
    public void selectAndInsertMysql(final String currentDay, String statementId, final String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", currentDay, statementId, timezone); // end 需要重置，start不用
        // The timezone is spliced unquoted into every query, so a non-numeric value is stopped
        // here.
        checkTimezone(timezone);
        TimeUtil tu = new TimeUtil();
        Statement stockStat = null;
        try {
            stockStat = getBigDataStatement(statementId);
            String dateQuery = "";
            String tempQuery = "";
            // When days are split by timezone, dt partitions do not line up with the local day. dt
            // is widened one day each way, and eventtime bounds taken in the given timezone do the
            // exact cut.
            if(is_multi_timezone.equals("true") || !time_zone.equals("20")){
                final String currentDayBegin = DateUtil.getFewDaysAgoString(currentDay, -1);
                final String currentDayEnd = DateUtil.getFewDaysAgoString(currentDay, 1);
                final long startTime = TimeUtil.strToTimestamp(currentDay +" 00:00:00",timezone);
                final long endTime = TimeUtil.strToTimestamp(currentDay +" 23:59:59",timezone);
                dateQuery = " dt >= '"+currentDayBegin+"' and dt <= '"+currentDayEnd+"' and eventtime >= "+startTime+" and eventtime <= "+endTime;
                // With attributionWindowPeriod = 3, tempQuery spans dt offsets -3 to 0 and
                // eventtime from the start of offset -2 to the end of offset -1. That covers the
                // earlier days of the window but not currentDay, which dateQuery handles.
                if(attributionWindowPeriod != 0){
                    final String fewDaysAgoString = DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod);
                    final long beginTime = TimeUtil.strToTimestamp(DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod+1) +" 00:00:00",timezone);
                    final long finishTime = TimeUtil.strToTimestamp(DateUtil.getFewDaysAgoString(currentDay, -1) +" 23:59:59",timezone);
                    tempQuery = " dt >= '"+fewDaysAgoString+"' and dt <= '"+currentDay+"' and eventtime >= "+beginTime+" and eventtime <= "+finishTime;
                }
            }
            else {
                // In the single-timezone case the partition date is the local day, so a plain dt
                // match suffices. The window then covers dt offsets -(period-1) to -1, for example
                // -2 to -1 for a period of 3.
                dateQuery = " dt = '"+currentDay+"' ";
                if(attributionWindowPeriod != 0){
                    tempQuery = " dt >= '"+DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod+1)+"' and dt <= '"+DateUtil.getFewDaysAgoString(currentDay, -1)+"'";
                }
            }
            // Both statements place their predicate right after WHERE. tempQuery stays empty
            // unless the period is non-zero, so attributionAgain is only reached in that case.
            if (attributionWindowPeriod != 0) {
                attributionAgain(stockStat, currentDay, timezone, dateQuery, tempQuery);
            }
            LOGGER.info("end, useTime={}", tu.getTimeAndReset()); // end 需要重置
        } finally {
            closeAllConnection(stockStat);
        }
    }

    private static void checkTimezone(String timezone) {
        if (timezone == null) {
            return;
        }
        try {
            new BigDecimal(timezone);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid timezone: " + timezone, e);
        }
    }

    /**
     * The first upsert takes each adid's latest event on currentDay. It links it to a device whose
     * earliest adid, by dt, falls between currentDay and currentDay plus the window. A device is
     * kept only if it already had a creation row before currentDay and is active today.
     */
    public void attributionAgain(Statement stockStat, String currentDay, String timezone, String dateQuery, String tempQuery) throws Exception {
        checkTimezone(timezone);
        StringBuilder querySql = new StringBuilder();
        querySql.append("upsert into ad_adv_totalmaccreate_back_kudu (dt, timezone, tracker, createday, platform, country, deviceid, serverid, appid) ");
        querySql.append("with adeventdata as (select distinct platform, country, tracker, appid, b.deviceid from (select * from (select platform, country, tracker, appid, adid, row_number() over (partition by adid order by eventtime desc) as rn from adevent_view where ");
        querySql.append(dateQuery);
        querySql.append(")a where rn=1) a inner join (select distinct adid, deviceid from (select deviceid, first_value(adid) over (partition by deviceid order by dt) as adid from adadiddayaggregate_view where dt >= '" + currentDay + "' and dt <= '" + DateUtil.getFewDaysAgoString(currentDay, attributionWindowPeriod) + "' and timezone = " + timezone + ")a)b on a.adid = b.adid) ");
        // The active-user join keeps the device's latest row of the day by logtime. serverid is
        // written as -1 when that row's serverid is null, and createday is NULL.
        querySql.append("select distinct '" + currentDay + "', " + timezone + ", a.tracker, NULL, a.platform, a.country, a.deviceid, ifnull(c.serverid, -1), a.appid from (select * from adeventdata)a  inner join (select * from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "'" + " and timezone = " + timezone + ")b on a.deviceid = b.deviceid inner join (select * from (select logtime, deviceid, serverid, row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive_view where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)c on a.deviceid = c.deviceid");
        stockStat.execute(querySql.toString());

        // The second upsert works per day of the earlier window. It pairs each day's latest event
        // per adid with the device's latest adid by dt on that same dt.
        StringBuilder querySql1 = new StringBuilder();
        querySql1.append("upsert into ad_adv_totalmaccreate_back_kudu (dt, timezone, tracker, createday, platform, country, deviceid, serverid, appid) ");
        querySql1.append("with adeventdata as (select distinct a.dt, platform, country, tracker, appid, b.deviceid from (select * from (select dt, platform, country, tracker, appid, adid, row_number() over (partition by dt, adid order by eventtime desc) as rn from adevent_view where ");
        querySql1.append(tempQuery);
        querySql1.append(" )a where rn=1) a inner join (select distinct dt, adid, deviceid from (select dt, deviceid, first_value(adid) over (partition by deviceid order by dt desc) as adid from adadiddayaggregate_view where dt >= '" + DateUtil.getFewDaysAgoString(currentDay, -attributionWindowPeriod) + "' and dt <= '" + currentDay + "' and timezone = " + timezone + ")a)b on a.adid = b.adid and a.dt = b.dt) ");
        // A device qualifies only if its creation row predates the event day and no creation row
        // exists from that day through currentDay. The left join with "b.deviceid is null" removes
        // the latter.
        querySql1.append("select distinct '" + currentDay + "', " + timezone + ", a.tracker, NULL, a.platform, a.country, a.deviceid, ifnull(c.serverid, -1), a.appid from (select distinct a.* from (select a.* from (select * from adeventdata)a  inner join (select * from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt < '" + currentDay + "'" + " and timezone = " + timezone + ")b on a.deviceid = b.deviceid and b.dt < a.dt)a left join (select * from ad_adv_totalmaccreate_view where dt >= '" + mOpenDate + "' and dt <= '" + currentDay + "'" + " and timezone = " + timezone + ")b on a.deviceid = b.deviceid and b.dt >= a.dt where b.deviceid is null)a inner join (select * from (select logtime, deviceid, serverid, row_number() over (partition by deviceid order by logtime desc) as rn from dayuseractive_view where dt = '" + currentDay + "' and timezone = " + timezone + ")a where rn = 1)c on a.deviceid = c.deviceid");
        stockStat.execute(querySql1.toString());
    }

    /**
     * Needs exactly three arguments with a day DateUtil.getDay accepts. Otherwise it returns
     * silently.
     */
    public static void main(String[] args) throws Exception {
        if(!(args.length  == 3 && DateUtil.getDay(args[0]) != null)){
            return;
        }
        RealtimeAdvNewMacBack model = new RealtimeAdvNewMacBack();
        model.selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
