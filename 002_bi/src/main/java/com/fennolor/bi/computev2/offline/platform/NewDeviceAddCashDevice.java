/*
 * Counts, per tagvalue and platform, how many of a day's new devices paid and how much they added.
 * It joins positive addcash records with the day's totalmaccreate devices and stores the result in
 * new_device_addcash_device. The timezone is validated, then the addcash filter and one of two
 * join queries are built. Finally a delete and the inserts go out in one batch and are committed.
 */
package com.fennolor.bi.computev2.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description:渠道新增设备中付费设备数
 */
public class NewDeviceAddCashDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementID,
                                     String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timeZone);
        // The timezone is spliced into the subquery, the insert and the delete, so only an
        // optionally signed decimal such as "8" or "-3.5" is accepted and anything else throws
        // before any query runs.
        if (timeZone == null || !timeZone.matches("[+-]?\\d+(\\.\\d+)?")) {
            throw new IllegalArgumentException("timezone must be numeric: " + timeZone);
        }
        TimeUtil tu = new TimeUtil();
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try {
            String whereStr = ""; 
            // whereStr is prefixed with the alias ac, so both queries below must name the addcash
            // source ac. In multi-timezone mode, payments are windowed by eventtime over day's
            // local hours while dt spans the -1 and 1 offsets.
            if (is_multi_timezone.equals("true")) {
                String beforeday = DateUtil.getFewDaysAgoString(day, -1);
                String afterday = DateUtil.getFewDaysAgoString(day, 1);
                long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timeZone);
                long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timeZone);
                whereStr = " ac.dt >= '" + beforeday + "' and ac.dt <= '"
                        + afterday + "' and ac.eventtime >= " + startTime
                        + " and ac.eventtime <= " + endTime + " ";
            } else {
                whereStr = " ac.dt = '" + day + "' ";
            }
            s = getBigDataStatement(statementID);
            // The comma join on uc.deviceid = ac.deviceid acts as an inner join, so only payments
            // by devices created that day count. A device paying twice adds 1 to the count and
            // both amounts to the sum.
            String sql = "select "
                    + "uc.tagvalue,uc.platform,"
                    + "count(distinct ac.deviceid), "
                    + "sum(ac.cashadd) "
                    + "from addcash ac , "
                    + " (select tagvalue,platform,deviceid from totalmaccreate"
                    + " where dt = '" + day + "' and timezone = " + timeZone
                    + " and platform != 0"
                    + " and serverid = 0 and channel = '0') uc where "
                    + "ac.cashadd > 0 and uc.deviceid = ac.deviceid" + " and "
                    + whereStr + " group by uc.tagvalue,uc.platform";
            // When the inherited computeWithRealdeviceid flag is set, each payment's deviceid is
            // first swapped for realdeviceid wherever a realdeviceid row's nowdeviceid matches,
            // and kept otherwise by ifnull, before being matched to new devices. The innermost
            // alias ac keeps whereStr valid.
            if(computeWithRealdeviceid){
                sql = "select uc.tagvalue,uc.platform,count(distinct ac.deviceid), sum(ac.cashadd) from " +
                            "(select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.cashadd from " +
                            "(select * from addcash ac where ac.cashadd > 0 and "+whereStr+") a " +
                            "left join (select * from realdeviceid)b " +
                            "on a.deviceid = b.nowdeviceid) ac, " +
                            "(select tagvalue,platform,deviceid from totalmaccreate" +
                            " where dt = '"+ day +"' and timezone = "+ timeZone +
                            " and platform != 0 and serverid = 0 and channel = '0') uc " +
                            "where uc.deviceid = ac.deviceid group by uc.tagvalue,uc.platform";
            }
            r = s.executeQuery(sql);
            ps = getMysqlStatement("insert into new_device_addcash_device (day, timezone, tagvalue, platformid, new_device_addcash_device, new_device_cashadd)"
                    + " values "
                    + "(?," + timeZone + ",?,?,?,?)");
            // Deletes the day and timezone's platform rows ahead of the inserts in the same batch.
            ps.addBatch("delete from new_device_addcash_device where day = '" + day + "' and timezone = " + timeZone
                    + " and serverid = '0' and channelid = '0' and platformid != '0'");
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            while (r.next()) {
                ps.setTimestamp(1, ts);
                ps.setString(2, r.getString(1));
                ps.setString(3, r.getString(2));
                // The distinct paying-device count is bound as an int and the cashadd sum as a
                // long.
                ps.setInt(4, r.getInt(3));
                ps.setLong(5, r.getLong(4));
                ps.addBatch();
            }
            ps.executeBatch();
            ps.getConnection().commit();
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(ps, s, r);
        }
    }

    public static void main(String[] args) throws Exception {
        // Does nothing unless exactly three arguments are given and getDay accepts the first.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new NewDeviceAddCashDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }

}
