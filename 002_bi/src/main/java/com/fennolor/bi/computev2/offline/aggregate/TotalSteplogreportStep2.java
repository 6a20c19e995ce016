/*
 * Builds the totalsteplogreportstep2 partition for each day in a window ending at the given day,
 * recording devices first seen at channel, platform and overall level. The sources are step-log
 * and device-activity tables in the big-data store. selectAndInsertMysql walks the window oldest
 * day first and calls doCompute for each day. Each day resets its partition from a fixed base
 * partition and appends devices missing from earlier partitions of the same level, then optionally
 * strips removed devices and re-tags by device before running three ActiveDevice jobs. Every step
 * is a SQL string run on one statement from getBigDataStatement, and the sources, time filter and
 * tag logic are chosen by flags inherited from SQLBase.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.computev2.offline.all.ActiveDevice;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算totalsteplogreportstep2表
 *
 * @Package com.fennolor.bi.computev2.offline.aggregate
 */
public class TotalSteplogreportStep2 extends SQLBase {

    /**
     * Logs under the shared name "calculate" rather than this class, so the start and end lines of
     * every job here go to the same logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * Recomputes client_days consecutive days ending at day, oldest first. Each day's pass
     * excludes devices already present in earlier partitions, so an earlier day must be finished
     * before a later one reads it. timezone is pasted into the SQL without quotes, so it must be
     * numeric text.
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timer = new TimeUtil();

        // Worked example: client_days "3" gives i = -2, -1, 0, so day-2, day-1 and day are
        // computed in that order. "1" computes only day, and "0" or a negative value starts i
        // above 0, so nothing runs. A non-numeric client_days throws NumberFormatException before
        // any work.
        for (int i = 1 - Integer.parseInt(client_days); i <= 0; i++) {
            doCompute(DateUtil.getFewDaysAgoString(day, i), statementId, timezone);
        }

        // The elapsed time covers the whole window, including the ActiveDevice jobs each day
        // starts. It is not logged if any day throws.
        LOGGER.info("end, useTime={}", timer.getTimeAndReset());
    }

    /**
     * Rebuilds one day's partition (dt = day, timezone) and then starts the ActiveDevice jobs for
     * that day. Any SQL failure propagates out and stops the remaining days of the window.
     */
    private void doCompute(String day, String statementId, String timezone) throws Exception {
        Statement mysqlStatement = null;
        Statement statement = null;
        // selectDT is the last dt consulted by the step-log passes and is normally the day before
        // day. If that day precedes the open date, it is clamped to mOpenDate, so the lookback dt
        // >= mOpenDate and dt <= selectDT collapses to that single partition instead of being
        // empty.
        String selectDT = DateUtil.getFewDaysAgoString(day, -1);
        if (!DateUtil.isOpenedDate(selectDT)) {
            selectDT = mOpenDate;
        }
        // Days before the open date are skipped before any statement is opened. The return ends
        // only this day, so later days of the window still run.
        if (!DateUtil.isOpenedDate(day)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
            String logtime = " steplogreport ";
            String logItem = " deviceactive ";
            String whereStatement = null;
            String timeStamp = null;
            // With real device ids, both the step-log and activity passes read daysteplogreport,
            // filtered on dt and timezone, and the first values are picked by logtime.
            if (computeWithRealdeviceid) {
                timeStamp = " logtime ";
                whereStatement = " dt = '" + day + "' and timezone = " + timezone;
                logtime = " daysteplogreport ";
                logItem = " daysteplogreport ";
            } else {
                // Multi-zone case: it scans dt partitions from the day before to the day after,
                // keeping only events whose eventtime lies between 00:00:00 and 23:59:59 of day in
                // timezone. Events of that local day stored under a neighbouring dt are therefore
                // still counted, and first values are ordered by eventtime.
                if (is_multi_timezone.equals("true") || !time_zone.equals("20")) {
                    String startdt = DateUtil.getFewDaysAgoString(day, -1);
                    String enddt = DateUtil.getFewDaysAgoString(day, 1);

                    long startTime = TimeUtil.strToTimestamp(day + " 00:00:00",
                            timezone);
                    long endTime = TimeUtil.strToTimestamp(day + " 23:59:59",
                            timezone);

                    timeStamp = " eventtime ";
                    whereStatement = " dt >= '" + startdt + "' and dt <= '"
                            + enddt + "' and eventtime >= " + startTime
                            + " and eventtime <= " + endTime + " ";
                } else {
                    // Single-zone case: only the dt = day partitions of steplogreport and
                    // deviceactive are read, with no timezone filter, and first values are ordered
                    // by logtime.
                    timeStamp = " logtime ";
                    whereStatement = " dt = '" + day + "' ";
                }
            }

            String countryTag = null;
            String countryJoin = null;
            // With country tagging on, each device's chosen clientip is looked up in iparea and
            // its country becomes tagvalue, falling back to 'nation' when the ip has no match.
            // Otherwise every row gets 'nation', and countryJoin is empty so no join is emitted.
            if (ifornot_country.equals("true")) {
                countryTag = " ifnull(b.ipcountry, 'nation') as tagvalue ";
                countryJoin = " left join iparea b on a.clientip = b.ip ";
            } else {
                countryTag = " 'nation' as tagvalue ";
                countryJoin = "";
            }

            // One statement serves every query of this day, including the overwrite and clean-up
            // steps, and is closed in finally.
            statement = getBigDataStatement(statementId);

            // active_stepcode is a comma list split here. The two fragments built from it are
            // pasted straight after whereStatement with only a space, so each must be empty or
            // extend that condition, for example by starting with a connective.
            String[] stepCodeArr = active_stepcode.split(",");
            String logStepcode = ComputeUtil.getSteplogreportStepcode(stepCodeArr);
            String aciveStepcode = ComputeUtil.getDeviceactiveStepcode(stepCodeArr);

            // Overwriting the day's partition with the rows of a fixed dt partition of the same
            // table and timezone discards any earlier run's output for this day, so reruns do not
            // duplicate rows. The appends below add to that base.
            String sql = "insert overwrite table totalsteplogreportstep2 partition(dt='"
                    + day
                    + "',timezone="
                    + timezone
                    + ") "
                    + " select null, serverid, platform, channel, deviceid, tagvalue from totalsteplogreportstep2 where dt = '"
                    + "1970-01-01" + "' and timezone=" + timezone + "";
            statement.execute(sql);
            // Without one_country, the device's own clientip drives the country tag; the else
            // branch substitutes a per-device ip from deviceidonetag. Both branches run the same
            // six appends: channel, platform and overall level from the step log, then the same
            // three from the activity source.
            if (one_country.equals("false")) {
                // 处理渠道相关
                sql = "insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,0,A.channel,A.deviceid, tagvalue from "
                        + " (select distinct channel, deviceid, "
                        + countryTag
                        + " from (select distinct channel, clientip, deviceid from "
                        + " (select first_value(channel) over (partition by deviceid order by "
                        + timeStamp
                        + ") as channel, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid "
                        + " from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ")a) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel!='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Channel level from the step log: for each device, first_value takes the channel
                // and clientip of its earliest row by timeStamp, and distinct collapses the
                // per-event rows. The left join then keeps only unmatched rows, dropping devices
                // that already have a channel row (serverid 0, platform 0, channel not '0') in any
                // partition from mOpenDate to selectDT. New rows get a null createday, serverid 0
                // and platform 0.
                statement.execute(sql);

                // 处理平台相关
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, A.platform, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct platform, deviceid, "
                        + countryTag
                        + " from (select distinct platform, clientip, deviceid from "
                        + " (select first_value(platform) over (partition by deviceid order by "
                        + timeStamp
                        + ") as platform, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ")a) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid where b.deviceid is null";

                // Platform level from the step log, built the same way but keyed on the first
                // platform. Rows carry serverid 0, that platform and channel '0', and devices that
                // already have a row of that shape (platform not 0, channel '0') are skipped.
                statement.execute(sql);

                // 处理其它
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, 0, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct deviceid, "
                        + countryTag
                        + " from (select distinct clientip, deviceid from (select first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid"
                        + " from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ") as A)a"
                        + countryJoin
                        + " )a left join "
                        + "(select distinct deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Overall level from the step log: only the first clientip is kept, for the tag.
                // Devices already recorded with serverid, platform and channel all zero are
                // skipped.
                statement.execute(sql);

                // 处理渠道相关
                sql = "insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,0,A.channel,A.deviceid, a.tagvalue from "
                        + " (select distinct channel, deviceid, "
                        + countryTag
                        + " from (select distinct channel, clientip, deviceid from "
                        + " (select first_value(channel) over (partition by deviceid order by "
                        + timeStamp
                        + ") as channel, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid "
                        + " from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ")a) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel!='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Channel level again, now from logItem with the activity stepcode filter. The
                // lookback runs to day instead of selectDT, so devices the step-log pass just
                // appended to today's partition are found there and not added a second time.
                statement.execute(sql);

                // 处理平台相关
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,A.platform,'0',A.deviceid, a.tagvalue from "
                        + " (select distinct platform, deviceid, "
                        + countryTag
                        + " from (select distinct platform, clientip, deviceid from "
                        + " (select first_value(platform) over (partition by deviceid order by "
                        + timeStamp
                        + ") as platform, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ")a) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and channel='0' and platform!=0) as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Platform level from the activity source, with the same lookback through day. The
                // B filter lists its conditions in a different order but selects the same
                // platform-row shape.
                statement.execute(sql);

                // 处理其它
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, 0, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct deviceid, "
                        + countryTag
                        + " from (select distinct clientip, deviceid from (select first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ") as A)a"
                        + countryJoin
                        + " )a left join "
                        + " (select distinct deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Overall level from the activity source, excluding devices that any partition
                // from mOpenDate through day, including the rows appended above, already holds at
                // that level.
                statement.execute(sql);

            } else {
                // 处理渠道相关
                sql = "insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,0,A.channel,A.deviceid, tagvalue from "
                        + " (select distinct channel, deviceid, "
                        + countryTag
                        + " from (select distinct channel, ifnull(b.ip, a.clientip) as clientip,  deviceid from "
                        + " (select first_value(channel) over (partition by deviceid order by "
                        + timeStamp
                        + ") as channel, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid "
                        + " from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ")a left join deviceidonetag b on a.deviceid = b.id) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel!='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Same channel pass as in the first branch, except that each device's clientip is
                // replaced by deviceidonetag.ip when that table has a row whose id equals the
                // deviceid. When country tagging is on, the replaced ip is what iparea is matched
                // on.
                statement.execute(sql);

                // 处理平台相关
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, A.platform, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct platform, deviceid, "
                        + countryTag
                        + " from (select distinct platform, ifnull(b.ip, a.clientip) as clientip, deviceid from "
                        + " (select first_value(platform) over (partition by deviceid order by "
                        + timeStamp
                        + ") as platform, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ")a left join deviceidonetag b on a.deviceid = b.id) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform!=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Platform level from the step log, with the deviceidonetag ip substitution and
                // the selectDT lookback.
                statement.execute(sql);

                // 处理其它
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, 0, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct deviceid, "
                        + countryTag
                        + " from (select distinct ifnull(b.ip, a.clientip) as clientip, deviceid from (select first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid"
                        + " from "
                        + logtime
                        + " where "
                        + whereStatement
                        + " "
                        + logStepcode
                        + ") as A left join deviceidonetag b on a.deviceid = b.id)a"
                        + countryJoin
                        + " )a left join "
                        + "(select distinct deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + selectDT
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Overall level from the step log using the substituted ip. Here the join to
                // deviceidonetag wraps the first_value subquery named A directly.
                statement.execute(sql);

                // 处理渠道相关
                sql = "insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,0,A.channel,A.deviceid, a.tagvalue from "
                        + " (select distinct channel, deviceid, "
                        + countryTag
                        + " from (select distinct channel, ifnull(b.ip, a.clientip) as clientip,  deviceid from "
                        + " (select first_value(channel) over (partition by deviceid order by "
                        + timeStamp
                        + ") as channel, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid "
                        + " from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ")a left join deviceidonetag b on a.deviceid = b.id) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel!='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Channel level from the activity source with ip substitution. The lookback
                // reaches day, so rows the step-log passes appended above are excluded.
                statement.execute(sql);

                // 处理平台相关
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null,0,A.platform,'0',A.deviceid, a.tagvalue from "
                        + " (select distinct platform, deviceid, "
                        + countryTag
                        + " from (select distinct platform, ifnull(b.ip, a.clientip) as clientip, deviceid from "
                        + " (select first_value(platform) over (partition by deviceid order by "
                        + timeStamp
                        + ") as platform, "
                        + " first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, deviceid from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ")a left join deviceidonetag b on a.deviceid = b.id) as A"
                        + countryJoin
                        + " )a left join "
                        + " (select deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and channel='0' and platform!=0) as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Platform level from the activity source, with ip substitution and the lookback
                // through day.
                statement.execute(sql);

                // 处理其它
                sql = " insert into table totalsteplogreportstep2 partition(dt='"
                        + day
                        + "',timezone="
                        + timezone
                        + ")"
                        + " select null, 0, 0, '0', A.deviceid, a.tagvalue from "
                        + " (select distinct deviceid, "
                        + countryTag
                        + " from (select distinct ifnull(b.ip, a.clientip) as clientip, deviceid from (select first_value(clientip) over (partition by deviceid order by "
                        + timeStamp
                        + ") as clientip, "
                        + " deviceid from "
                        + logItem
                        + " where "
                        + whereStatement
                        + " "
                        + aciveStepcode
                        + ") as A left join deviceidonetag b on a.deviceid = b.id)a"
                        + countryJoin
                        + " )a left join "
                        + " (select distinct deviceid from totalsteplogreportstep2 where dt >= '"
                        + mOpenDate
                        + "' and dt <= '"
                        + day
                        + "' and timezone = "
                        + timezone
                        + " and serverid=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid where b.deviceid is null";

                // Overall level from the activity source with ip substitution; this is the last
                // append of the branch.
                statement.execute(sql);
            }

            // When adid_deviceid_num is non-null, the finished partition is rewritten from itself
            // minus every deviceid flagged with devicetype 1 in remove_deviceid_kudu from
            // mOpenDate on. The null check is the only condition, so any value enables it. It
            // comes after all appends so their rows are filtered too.
            if (adid_deviceid_num != null) {
                sql = "insert overwrite table totalsteplogreportstep2 partition (dt = '" + day + "', timezone = " + timezone + ") " +
                        " select a.createday, a.serverid, a.platform, a.channel, a.deviceid, a.tagvalue from (select createday," +
                        "serverid, platform, channel, deviceid, tagvalue from totalsteplogreportstep2 where dt = '" + day +
                        "' and timezone=" + timezone + ")a " +
                        " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate +
                        "' and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null";
                statement.execute(sql);
            }

            // Replaces the IP-derived tag with the devicetag value where one exists. If devicetag
            // holds several tags for one id, only the one from the latest dt is used.
            if (ifornot_country.equals("true")) {
                // The partition is read and overwritten in one statement, keeping every other
                // column unchanged. devicetag rows before mOpenDate are ignored, and because
                // row_number leaves one row per id, the left join cannot multiply a device's rows.
                sql = "insert overwrite table totalsteplogreportstep2 partition (dt = '" + day + "', timezone = " + timezone + ") " +
                        " select a.createday, a.serverid, a.platform, a.channel, a.deviceid, ifnull(b.tagvalue, a.tagvalue) from (select createday," +
                        "serverid, platform, channel, deviceid, tagvalue from totalsteplogreportstep2 where dt = '" + day +
                        "' and timezone=" + timezone + ")a " +
                        " left join (select id, tagvalue from (select id, tagvalue, row_number() over (partition by id order by dt desc) as rn" +
                        " from devicetag where dt >= '" + mOpenDate +
                        "')t where rn = 1)b on a.deviceid = b.id";
                statement.execute(sql);
            }

            // Once the partition is final, the ActiveDevice jobs from the all, channel and
            // platform packages run in that order for the same day, statementId and timezone. A
            // pre-open day returns earlier and never reaches them.
            ActiveDevice activeDevice = new ActiveDevice();
            activeDevice.selectAndInsertMysql(day, statementId, timezone);
            com.fennolor.bi.computev2.offline.channel.ActiveDevice channelActiveDevice = new com.fennolor.bi.computev2.offline.channel.ActiveDevice();
            channelActiveDevice.selectAndInsertMysql(day, statementId, timezone);
            com.fennolor.bi.computev2.offline.platform.ActiveDevice platformActiveDevice = new com.fennolor.bi.computev2.offline.platform.ActiveDevice();
            platformActiveDevice.selectAndInsertMysql(day, statementId, timezone);

        } finally {
            // Sits in finally, so the statement is released both on success and when any SQL or
            // ActiveDevice job throws.
            closeAllConnection(mysqlStatement, statement);
        }
    }

    /**
     * Command-line entry expecting day, statementId and timezone. With any other argument count,
     * or a day that DateUtil.getDay does not turn into a date, it returns without computing
     * anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3) {
            java.util.Date date = DateUtil.getDay(args[0]);
            if (date != null) {
                new TotalSteplogreportStep2().selectAndInsertMysql(args[0], args[1], args[2]);
            }
        }
    }
}
