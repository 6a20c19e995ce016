/*
 * Counts distinct new devices per tagvalue and platform for one day and timezone from
 * totalmaccreate and writes them to new_device. The day's earlier rows are replaced in the same
 * batch before the commit. main drives it from command-line arguments.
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
 * Description:平台新增设备数
 */
public class NewDevice extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementID,
                                     String timeZone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timeZone);
        TimeUtil tu = new TimeUtil();
        PreparedStatement ps = null;
        Statement s = null;
        ResultSet r = null;
        try {
            s = getBigDataStatement(statementID);
            // Only platform-level rows are read: platform not 0, serverid 0 and channel '0'. Here
            // the timezone filters a source column, so no eventtime window is built.
            String sql = "select tagvalue, platform,count(distinct deviceid) from totalmaccreate where dt = '"
                                 + day
                                 + "' and timezone="+timeZone+" and  platform != 0 and serverid = 0 and channel = '0' group by tagvalue, platform";
            r = s.executeQuery(sql);
            ps = getMysqlStatement("insert into new_device (day,timezone,tagvalue,platformid,new_device)"
                                          + " values "
                                          + "(?,"+timeZone+",?,?,?)");
            // Placed in the batch before the inserts so the day's old platform rows go first.
            ps.addBatch("delete from new_device where day = '"
                                + day
                                + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timeZone);
            Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
            // Both tagvalue and platform are bound as strings, and the distinct device count goes
            // to placeholder 4 as an int.
            while (r.next()) {
                ps.setTimestamp(1, ts);
                ps.setString(2, r.getString(1));
                ps.setString(3, r.getString(2));
                ps.setInt(4, r.getInt(3));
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
        // Exits without output unless there are three arguments and a parseable day.
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return;
        }
        new NewDevice().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
