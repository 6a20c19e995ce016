/*
 * Builds per-channel retention figures for devices created thirteen days before the run day, in
 * one timezone, and writes them to MySQL. A first query fills a channel-keyed map with
 * created-device counts through ComputeUtil, and a second query adds the number of those devices
 * active on the run day. The map is written as a prepared insert batch after a queued delete of
 * the same creation day, then committed. Platform 0, serverid 0 and channels other than '0' are
 * the only rows used.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceFourteenLeft extends SQLBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day,  statementId, timezone);
        TimeUtil timeUtil = new TimeUtil();
        PreparedStatement indata = null;
        Statement stmt = null;
        ResultSet rs = null;
        ResultSet rs2 = null;
        // Throws NumberFormatException on a non-numeric timezone before anything is opened.
        int tz = Integer.parseInt(timezone);
        String currentDay = DateUtil.getFewDaysAgoString(day, 0);
        // Offset -13 treats the run day as day fourteen, e.g. a run on day 20 looks at devices
        // created on day 7.
        String targetDay = DateUtil.getFewDaysAgoString(day, -13);
        // A creation day before the open date ends the run early with only a log line.
        if (!DateUtil.isOpenedDate(targetDay)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }
        try {
			stmt = getBigDataStatement(statementId);
            StringBuilder sqlMoudle= new StringBuilder();
            sqlMoudle.append("select channel,count(distinct deviceid) from totalmaccreate where dt = '").append(targetDay).append("'");
            sqlMoudle.append(" and timezone=").append(tz);
            sqlMoudle.append(" and platform = 0 and serverid = 0 and channel != '0' group by channel");
            rs = stmt.executeQuery(sqlMoudle.toString());
            Map<String,UserDayLeftBean> devMap=new HashMap<String, UserDayLeftBean>();
            ComputeUtil.computeLeftUserCreateNum(rs, devMap);

            sqlMoudle = new StringBuilder();
            // Joins the creation day's distinct channel and device pairs with the devices active
            // on currentDay. The not-null filter keeps only matched devices, so each group counts
            // the retained devices of one channel.
            sqlMoudle.append("select a.channel,count(distinct a.deviceid) from (select distinct channel,deviceid from totalmaccreate where dt = '").append(targetDay).append("'");
            sqlMoudle.append(" and timezone=").append(tz);
            sqlMoudle.append(" and platform = 0 and serverid = 0 and channel != '0') as a left join (select distinct deviceid from dayuseractive where dt = '").append(currentDay).append("'");
            sqlMoudle.append(" and timezone=").append(tz).append(") b on a.deviceid = b.deviceid where b.deviceid is not null group by a.channel");
            rs2 = stmt.executeQuery(sqlMoudle.toString());
            ComputeUtil.computeLeftLoginUserNum(rs2, devMap);
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append("insert into device_fourteen_left (day,timezone,channelid,devicecreatenum,logindevicenum,device_fourteen_left) values (?,");
            // The timezone is baked into the SQL, so the remaining five placeholders are day,
            // channelid and the three figures.
            sqlBuilder.append(tz).append(",?,?,?,?)");
            indata = getMysqlStatement(sqlBuilder.toString());
            // Goes into the batch before the inserts, so existing rows for this creation day and
            // timezone are cleared first on every rerun.
            indata.addBatch("delete from device_fourteen_left where day = '" + targetDay + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone=" + tz + "");

            // 构造数据集合
            Timestamp ts = new Timestamp(DateUtil.getDay(targetDay).getTime());
            // One row per channel key. The day column is ts, the creation day; the counts and the
            // getDayLeft float come from the bean that the ComputeUtil calls were given.
            for (Map.Entry<String, UserDayLeftBean> entry : devMap
                    .entrySet()) {
                UserDayLeftBean data = entry.getValue();
                indata.setTimestamp(1, ts);
                indata.setString(2, data.getId());
                indata.setInt(3, data.getUserCreateNum());
                indata.setInt(4, data.getLoginUserNum());
                indata.setFloat(5, data.getDayLeft());
                indata.addBatch();
            }
            // Sends the delete and inserts together, then commits on the connection that owns the
            // insert statement.
            indata.executeBatch();
            indata.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            closeAllConnection(indata, stmt, rs, rs2);
        }
    }

    /**
     * Quietly does nothing unless given day, statementId and timezone, with a day that
     * DateUtil.getDay can parse.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 ||  DateUtil.getDay(args[0]) == null) {
            return;
        }
        new DeviceFourteenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
