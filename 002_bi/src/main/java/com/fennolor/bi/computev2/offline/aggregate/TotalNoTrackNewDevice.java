/*
 * Maintains totalnotracknewdevice_kudu, a table of untracked new devices identified by
 * newdeviceid, through three upserts run in order on one day's data. New ids from
 * notracknewdevice_view are added. Devices seen that day in adnewdevice_view get trackdt set to
 * the day. Devices found in the previous day's notracknewdevice partition have their dt moved back
 * to that earlier date.
 */
package com.fennolor.bi.computev2.offline.aggregate;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * from adnewdevice and notracknewdevice, update totalnotracknewdevice
 */
public class TotalNoTrackNewDevice extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();

        Statement mysqlStatement = null;
        Statement bdStatement = null;
        ResultSet rs = null;
        String preDay = DateUtil.getFewDaysAgoString(day, -1);

        // Step one takes, for each newdeviceid, the day's latest event (row_number over eventtime
        // descending, rn = 1). It inserts that event with an empty trackdt only when the id is not
        // yet in the table, so a later sighting never overwrites an existing row. Step two then
        // marks every stored device present in the day's adnewdevice_view with trackdt = day. It
        // runs after step one, so devices first seen and tracked on the same day are marked too.
        try {
            // Always opens big-data statement "3", whatever statementId is passed in.
            bdStatement = getBigDataStatement("3");

            //更新，子查询去重处理
            bdStatement.execute(
                    "upsert into totalnotracknewdevice_kudu (newdeviceid, logid, adid, olddeviceid, trackdt, dt)" +
                    " select a.newdeviceid, a.logid, a.adid, a.olddeviceid, '', a.dt from " +
                    "    (select distinct logid, adid, olddeviceid, newdeviceid, dt from " +
                    "       (select logid, adid, olddeviceid, newdeviceid, dt, " +
                    "        row_number() over (partition by newdeviceid order by eventtime desc) as rn from notracknewdevice_view where dt = '" + day + "')a where rn=1) a" +
                    " left join (select * from totalnotracknewdevice_kudu)b on a.newdeviceid = b.newdeviceid where b.newdeviceid is null");

            //更新追踪状态
            bdStatement.execute("upsert into totalnotracknewdevice_kudu (newdeviceid, logid, adid, olddeviceid, trackdt, dt)" +
                    " select b.newdeviceid, b.logid, b.adid, b.olddeviceid, '" + day + "', b.dt from " +
                    "    (select distinct deviceid from adnewdevice_view where dt = '" + day + "')a " +
                    "  inner join (select * from totalnotracknewdevice_kudu)b " +
                    "       on a.deviceid = b.newdeviceid");
            // Step three looks at stored devices that also appear in the previous day's
            // notracknewdevice partition and whose stored dt is later than that partition's date.
            // For these, dt is replaced with the earlier date and trackdt is kept. Example: a
            // stored device with dt D that appears in partition D-1 ends with dt D-1.
            bdStatement.execute("upsert into totalnotracknewdevice_kudu (newdeviceid, logid, adid, olddeviceid, trackdt, dt)" +
                    " select b.newdeviceid, b.logid, b.adid, b.olddeviceid, b.trackdt, a.dt from " +
                    "    (select distinct newdeviceid, dt from notracknewdevice where dt = '" + preDay + "') a " +
                    " inner join " +
                    "       (select * from totalnotracknewdevice_kudu)b" +
                    "       on a.newdeviceid = b.newdeviceid and a.dt < b.dt");
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bdStatement, rs);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            TotalNoTrackNewDevice totalNoTrackNewDevice = new TotalNoTrackNewDevice();
            totalNoTrackNewDevice.selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
