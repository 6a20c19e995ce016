/*
 * Rebuilds one day's partition of totalmaccreate, the table of devices recorded as created, for
 * one timezone. The partition is first overwritten with the rows kept in a fixed base dt
 * partition. Four inserts then append devices active that day in dayuseractive_view that were not
 * yet recorded at a given level between mOpenDate and the previous day: per server, per channel,
 * per platform and over all devices. Levels are told apart by zero columns; for example, a
 * per-platform row has serverid 0 and channel '0'. When adid_deviceid_num is set, a last pass
 * rewrites the partition without removed devices. Because the first step overwrites, a rerun for
 * the same day starts over rather than appending again.
 */
package com.fennolor.bi.compute_timezone.realtime.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from dayuseractive, generate totalmaccreate
 */
public class TotalMacCreate extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    /**
     * 因为历史数据也要纳入查询
     * select, 从bigdata中查询
     *
     * @param day         计算某天的数据
     * @param statementId getBigDataStatement 的 id
     * @param timezone    时区
     * @throws Exception
     */
    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        Statement bdStatement = null;

        //获取参数
        String tagvalueSelect;
        String tagvalueSelect_b;
        String tagvalueGroup;
        String timePerid;
        // When the inherited ifornot_country flag is "true", rows carry the device's tag value
        // from devicetag, with a fixed fallback when no tag row matches. Rows are also grouped by
        // that tag, so a device yields one row per distinct tag value. Otherwise every row gets
        // the constant tag 'nation'.
        if (ifornot_country.equals("true")) {
            tagvalueGroup = " ,ifnull(b.tagvalue, '未知') ";
            tagvalueSelect = " ifnull(b.tagvalue, '未知') as tagvalue ";
            //关联设备tag, 不带where条件
            tagvalueSelect_b = " left join devicetag b on a.deviceid = b.id and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' ";
            // timePerid always ends in a where clause, because the server and all-device queries
            // append further and-conditions after it. tagvalueSelect_b carries only the join,
            // because the channel and platform queries filter dt and timezone inside their inner
            // subquery.
            timePerid = " left join devicetag b on a.deviceid = b.id and b.dt >= '" + mOpenDate + "' and b.dt <= '" + day + "' where a.dt = '" + day + "' and a.timezone = " + timezone + " ";
        } else {
            tagvalueSelect = " 'nation' as tagvalue ";
            tagvalueSelect_b = "";
            tagvalueGroup = "";
            timePerid = " where a.dt = '" + day + "' and a.timezone = " + timezone + " ";
        }

        String preDay = DateUtil.getFewDaysAgoString(day, -1);

        String dataSelect = "";
        try {
            //查询分区插入
            bdStatement = getBigDataStatement(statementId);
            //用1970-01-01分区的数据覆盖当天分区
            bdStatement.execute("insert overwrite table totalmaccreate partition(dt='" +
                    day + "',timezone=" + timezone + ") select null,serverid,platform,channel,deviceid, logtime, tagvalue from totalmaccreate where dt = '" +
                    "1970-01-01" + "' and timezone = " + timezone + "");

            //serverid新增量到创建量
            dataSelect = " from  (select serverid,deviceid, " + tagvalueSelect + ", min(logtime) as logtime from dayuseractive_view a " + timePerid + " and serverid not in (-1, 0) group by serverid " + tagvalueGroup + ",deviceid) as A" +
                    " left join  (select distinct serverid,deviceid from totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + preDay + "' " +
                    "and timezone = " + timezone + " and serverid!=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid and A.serverid = B.serverid " +
                    "where b.deviceid is null";
            // The anti-join matches on both deviceid and serverid, so a device already created on
            // one server still counts as new on a server it had not reached before. For example, a
            // device seen on servers 3 and 5 before today that shows up on server 7 today gets one
            // row, for server 7. Server ids -1 and 0 are excluded, and serverid 0 is the value the
            // other levels write.
            bdStatement.execute("insert into table totalmaccreate partition(dt='" +
                    day + "',timezone=" + timezone + ")  select null,A.serverid,0,'0',A.deviceid,A.logtime,A.tagvalue" + dataSelect);

            //channel新增量到创建量
            dataSelect = " from  (select channel, deviceid, " + tagvalueSelect + ", min(logtime) as logtime from " +
                    " (select deviceid, logtime, first_value(channel) over (partition by deviceid order by logtime) as channel" +
                    " from dayuseractive_view where dt='" + day + "' and timezone = " + timezone + ")a " +
                    tagvalueSelect_b + "" +
                    " group by channel " + tagvalueGroup + ", deviceid) as A" +
                    " left join  (select deviceid from totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + preDay + "' " +
                    "and timezone = " + timezone + " and serverid=0 and platform=0 and channel!='0') as B on  A.deviceid = B.deviceid " +
                    "where b.deviceid is null";
            // Each device takes the channel of its earliest event of the day, with min(logtime) as
            // its time. The anti-join is on deviceid alone, so a device already recorded under any
            // channel is not added again under a new one.
            bdStatement.execute("insert into table totalmaccreate partition(dt='" +
                    day + "',timezone=" + timezone + ")  select null, 0, 0, A.channel, A.deviceid, A.logtime, tagvalue" + dataSelect);

            //platform新增量到创建量
            dataSelect = " from  (select platform, deviceid, " + tagvalueSelect + ", min(logtime) as logtime from " +
                    " (select deviceid, logtime, first_value(platform) over (partition by deviceid order by logtime) as platform" +
                    " from dayuseractive_view where dt='" + day + "' and timezone = " + timezone + ")a " +
                    tagvalueSelect_b + "" +
                    " group by platform " + tagvalueGroup + ",deviceid) as A" +
                    " left join  (select deviceid from totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + preDay + "' " +
                    "and timezone = " + timezone + " and serverid=0 and platform!=0 and channel='0') as B on  A.deviceid = B.deviceid " +
                    "where b.deviceid is null";
            // Same pattern as the channel level, keyed on the platform of the device's earliest
            // event. Earlier rows are matched only where platform is non-zero and channel is '0',
            // which is how platform-level rows are written.
            bdStatement.execute("insert into table totalmaccreate partition(dt='" +
                    day + "',timezone=" + timezone + ")  select null,0,A.platform,'0',A.deviceid,A.logtime, tagvalue" + dataSelect);

            //全部设备新增量到创建量
            dataSelect = " from  (select deviceid, " + tagvalueSelect + ",min(logtime) as logtime from dayuseractive_view a " + timePerid +
                    " group by deviceid " + tagvalueGroup +  ") as A" +
                    " left join  (select distinct deviceid from totalmaccreate where dt >= '" + mOpenDate + "' and dt <= '" + preDay + "' " +
                    "and timezone = " + timezone + " and serverid=0 and platform=0 and channel='0') as B on A.deviceid = B.deviceid " +
                    "where b.deviceid is null";
            // All-device level: keeps one row per device with its earliest logtime of the day, and
            // skips any device already holding an all-zero row before this day.
            bdStatement.execute("insert into table totalmaccreate partition(dt='" +
                    day + "',timezone=" + timezone + ") select null,0,0,'0',A.deviceid,A.logtime,A.tagvalue" + dataSelect);

            // Reads and overwrites the same partition in one statement. Every column, including
            // createday, is kept, and devices listed in remove_deviceid_kudu with devicetype 1
            // since mOpenDate are dropped.
            if (adid_deviceid_num != null) {
                //删除remove_deviceid_kudu中的设备
                String sqlAct = "insert overwrite table totalmaccreate partition (dt = '" + day + "', timezone = " + timezone + ") " +
                        " select a.createday,a.serverid,a.platform,a.channel,a.deviceid,a.logtime,a.tagvalue from" +
                        " (select createday,serverid,platform,channel,deviceid, logtime, tagvalue from totalmaccreate where dt = '" +
                        day + "' and timezone=" + timezone + ")a " +
                        " left join (select distinct deviceid from remove_deviceid_kudu where dt >= '" + mOpenDate + "' " +
                        "and devicetype = 1)b on a.deviceid = b.deviceid where b.deviceid is null";
                bdStatement.execute(sqlAct);
            }

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(bdStatement);
        }
    }

    /**
     * Runs only with exactly three arguments and a parseable day.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalMacCreate totalMacCreate = new TotalMacCreate();
            totalMacCreate.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
