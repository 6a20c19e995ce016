/*
 * Builds a device lifetime-value table for the report day dt and one timezone. Each offset in days
 * gives a cohort day bt. For every bt, the devices in that day's totalmaccreate snapshot (platform
 * 0, channel '0', serverid above 0) are joined to their addcash rows from bt through dt. Each tag
 * and server then gets a distinct paying-device count and a cash sum. The big-data statement runs
 * one query per group of offsets. Its rows fill a MySQL insert batch that starts with a delete of
 * dt's rows, and a single commit closes the batch.
 */
package com.fennolor.bi.computev2.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewDeviceLTV extends SQLBase {
    private static final Logger LOGGER =  LoggerFactory.getLogger("calculate");
    /**
     * How many cohort days are merged into one query with union all. At 1, each day is its own
     * query, so the 76 offsets make 76 queries. At 3, they would make ceil(76/3) = 26 queries.
     */
    private static final int SeqNum = 1;
    /**
     * Offsets back from dt, one per cohort. Offset 0 is the cohort from dt itself. The offsets
     * step by one day up to 59, then by 30 days up to 359, then by 60 days up to 719.
     */
    private static final int days[] = {
            0,1,2,3,4,5,6,7,8,9,
            10,11,12,13,14,15,16,17,18,19,
            20,21,22,23,24,25,26,27,28,29,
            30,31,32,33,34,35,36,37,38,39,
            40,41,42,43,44,45,46,47,48,49,
            50,51,52,53,54,55,56,57,58,59,
            89,119,149,179,209,239,269,299,329,359,
            419,479,539,599,659,719};

    @Override
    public void selectAndInsertMysql(String dt , String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}",dt,statementId,timezone);
        // timezone is written into the statements as a numeric literal
        new BigDecimal(timezone);

        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pmysql = null;
        Statement statement = null;
        ResultSet rs = null;

        // dt shifted by +1 day. In multi-timezone mode it is the highest dt partition read,
        // because events late in local dt can land in the next partition.
        String end_dt = DateUtil.getFewDaysAgoString(dt, 1);
        // Epoch time of the last second of dt in the given timezone. It is the upper eventtime
        // bound for every cohort, since each cohort is measured up to the end of dt.
        long eventtime = TimeUtil.strToTimestamp(dt+" 23:59:59", timezone);

        try {
            statement = getBigDataStatement(statementId);
            // The timezone goes into the SQL as a literal, and channelid and platformid are fixed
            // to '0'. The placeholders are filled in this order: startday, endday, tagvalue,
            // serverid, addcash_device, cashadd.
            String sql = "insert into new_device_ltv (startday,endday,timezone,tagvalue,serverid,channelid,platformid,addcash_device,cashadd) values (?,?,"+timezone+",?,?,'0','0',?,?)";

            pmysql = getMysqlStatement(sql);

            // Queued first in the batch, so dt's old per-server rows for this timezone are removed
            // before the new ones go in. Both steps share the one commit, and rows with serverid
            // '0' are kept.
            pmysql.addBatch("delete from new_device_ltv where endday = '"+dt+"' and timezone = "+timezone+" and serverid != '0'");

            // Rounds up so that a last, partial group is still processed.
            int group = (int) Math.ceil(1.0 * days.length / SeqNum);

            for (int i = 0; i < group; i++) {

                StringBuffer stringBuffer = new StringBuffer();
                for (int j = 0; j < SeqNum; j++) {

                    // In a partial last group this index can pass the end of days, and the bounds
                    // check skips it.
                    int index = i * SeqNum + j;
                    if (index < days.length) {
                        // A negative offset moves back, so index 7 gives the day seven days before
                        // dt.
                        String bt = DateUtil.getFewDaysAgoString(dt, 0 - days[index]);

                        String round_time = "yyyy-MM-dd HH:mm:ss";

                        sql = "";

                        // Cohort days that DateUtil.isOpenedDate rejects add nothing to the query,
                        // so a whole group can end up empty.
                        if ( ! DateUtil.isOpenedDate(bt) ) {
                            continue;
                        }

                        String condition = "";
                        // Multi-timezone mode widens the partition range by one day on each side:
                        // from the day before bt through the day after dt. It then trims the rows
                        // by eventtime to the span from the start of bt to the end of dt in the
                        // timezone. The other mode reads only the partitions from bt through dt.
                        if ( is_multi_timezone.equals("true") ) {
                            String start_dt = DateUtil.getFewDaysAgoString(bt, -1);
                            long eventtime2 = TimeUtil.strToTimestamp(bt+" 00:00:00", timezone);
                            condition = " dt >= '"+start_dt+"' and dt <= '"+end_dt+"' and eventtime >="+eventtime2+" and eventtime <="+eventtime+" ";
                        } else {
                            condition = " dt >= '"+bt+"' and dt <= '"+dt+"' ";
                        }

                        // Cash rows from the window are joined to the cohort on both deviceid and
                        // serverid. Each result row carries bt as a literal, plus the tag, the
                        // server, the distinct device count and the cash sum.
                        sql = "select '"+bt+"',b.tagvalue,a.serverid,count(distinct a.deviceid),sum(a.cashadd) from " +
                                "(select serverid,deviceid,cashadd from addcash where "+condition+" ) as a " +
                                " join " +
                                "(select tagvalue,serverid,deviceid from totalmaccreate where dt = '"+bt+"' and timezone = "+timezone+" and platform = 0 and serverid > 0 and channel = '0') b" +
                                " on a.deviceid = b.deviceid and a.serverid = b.serverid " +
                                "group by b.tagvalue,a.serverid";
                        // Same query, except each addcash deviceid is first mapped through
                        // realdeviceid.nowdeviceid. When a device has no mapping, ifnull keeps its
                        // own id.
                        if ( computeWithRealdeviceid ) {
                            sql = "select '"+bt+"',b.tagvalue,a.serverid,count(distinct a.deviceid),sum(a.cashadd) from " +
                                    " (select ifnull(b.realdeviceid, a.deviceid) as deviceid, a.cashadd, a.serverid from " +
                                    "(select deviceid, cashadd, serverid from addcash where "+condition+" ) as a " +
                                    " left join " +
                                    "(select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a " +
                                    "join " +
                                    "(select tagvalue,serverid,deviceid from totalmaccreate where dt = '"+bt+"' and timezone = "+timezone+" and platform = 0 and serverid > 0 and channel = '0') b " +
                                    " on a.deviceid = b.deviceid and a.serverid = b.serverid " +
                                    "group by b.tagvalue,a.serverid";
                        }

                        // The first query in a group gets no union all prefix. Later queries in
                        // the group are joined with union all.
                        stringBuffer.append(j == 0 ? "" : " union all ").append(sql);

                    }
                }

                // An empty buffer means every cohort day in the group was skipped, so no query is
                // run.
                if ( stringBuffer.length() > 0 ) {

                    rs = statement.executeQuery(stringBuffer.toString());
                    while(rs.next()) {
                        // Result columns are bt, tagvalue, serverid, device count and cash.
                        // Placeholder 2 is always dt, as the end day.
                        pmysql.setString(1,rs.getString(1));
                        pmysql.setString(2,dt);
                        pmysql.setString(3,rs.getString(2));
                        pmysql.setString(4,rs.getString(3));
                        pmysql.setLong(5,rs.getLong(4));
                        pmysql.setLong(6,rs.getLong(5));
                        pmysql.addBatch();
                    }

                }

            }

            // Sends the delete and every insert from every group together, then commits them in
            // one commit.
            pmysql.executeBatch();
            pmysql.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(pmysql, statement, rs);
        }
    }

    /**
     * Runs only with exactly three arguments (date, statement id, timezone) and a date that
     * DateUtil.getDay parses. Any other input returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if ( args.length == 3 && DateUtil.getDay(args[0]) != null ) {
            String dt = args[0];
            String statementId = args[1];
            String timezone = args[2];

            NewDeviceLTV main = new NewDeviceLTV();
            main.selectAndInsertMysql(dt,statementId,timezone);
        }
    }
}
