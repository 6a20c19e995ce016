/*
 * Computes seven-day retention of paying devices per channel into paydevice_seven_left. The paying
 * day is six days before the given day, so counting the paying day as the first, the given day is
 * the seventh. Distinct paying devices per non-zero channel on that day are counted first. Then
 * those devices also active in the same channel on the given day are counted. ComputeUtil merges
 * both into userLeftMap, which is written under the paying day after a batched delete and
 * committed.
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

/**
 * field: day+timezone+channelid+paydevice+leftdevice+paydevice_seven_left
 */
public class PayDeviceSevenLeft extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        TimeUtil timeutil = new TimeUtil();

        PreparedStatement mysqlStatement = null;
        Statement bigDataStatement = null;
        ResultSet resultSetCreateUser = null;
        ResultSet resultSetloginuser = null;

        // paying day: six days before the given day
        String enddate = DateUtil.getFewDaysAgoString(day, -6);
        // Exits before opening connections when the paying day is earlier than the open date;
        // existing rows are not touched.
        if (!DateUtil.isOpenedDate(enddate)) {
            LOGGER.info("earlier than open date, exit!");
            return;
        }

        try {
        	String logTables;
            // Multi-timezone mode reads the paying day's partition plus one either side and keeps
            // only events inside its local epoch range. A single timezone reads just the paying
            // day's partition.
            if (is_multi_timezone.equals("true")) {
                String startDate = DateUtil.getFewDaysAgoString(enddate, -1);
                String endDate = DateUtil.getFewDaysAgoString(enddate, +1);

                long startTime = TimeUtil.strToTimestamp(enddate + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(enddate + " 23:59:59", timezone);
                logTables = " dt >= '" + startDate + "' and dt <= '" + endDate + "' and eventtime >= "+startTime+" and eventtime <= "+endTime+" ";
            } else {
                logTables = " dt = '" + enddate + "' ";
            }

        	bigDataStatement = getBigDataStatement(statementId);

            // 充值 device --
            String userdevice = "select channel,count(distinct deviceid) from addcash where " + logTables + " and channel != '0' group by channel";

            // Replaces each deviceid matching a nowdeviceid with its realdeviceid, falling back to
            // the raw id, so devices sharing a real id count once.
            if (computeWithRealdeviceid) {
                userdevice = "select a.channel, count(distinct ifnull(b.realdeviceid, a.deviceid)) from"
                        + " (select * from addcash where " + logTables+" and channel != '0')a"
                        + " left join (select * from realdeviceid)b"
                        + " on a.deviceid = b.nowdeviceid"
                        + " group by a.channel";
            }

            resultSetCreateUser = bigDataStatement.executeQuery(userdevice);
            Map<String , UserDayLeftBean> userLeftMap = new HashMap<>();
            // Paying-device count per channel goes into the map before the retained counts are
            // added.
            ComputeUtil.computeLeftUserCreateNum(resultSetCreateUser,userLeftMap);

            // 充值device fix --
            String userdevicefix = "select a.channel, count(distinct a.deviceid) from"
                    + " (select distinct channel,deviceid from addcash where "+ logTables +") as a"
                    + " inner join (select distinct channel,deviceid from dayuseractive where dt = '"+ day +"' and timezone="+timezone+" and channel != '0')"
                    + " b on a.deviceid = b.deviceid and a.channel = b.channel"
                    + " group by a.channel order by a.channel";

            // Same counts using mapped ids on the paying side; a mapped id is retained only if
            // dayuseractive holds that same id.
            if (computeWithRealdeviceid) {
                userdevicefix = "select a.channel, count(distinct a.deviceid) from"
                        + " (select distinct a.channel, ifnull(b.realdeviceid, a.deviceid) as deviceid from (select * from addcash where "+ logTables+")a"
                        + " left join (select * from realdeviceid)b on a.deviceid = b.nowdeviceid)a"
                        + " inner join (select distinct channel,deviceid from dayuseractive where dt = '" + day + "' and timezone="+timezone+" and channel != '0')"
                        + " b on a.deviceid = b.deviceid and a.channel = b.channel"
                        + " group by a.channel";
            }
            resultSetloginuser = bigDataStatement.executeQuery(userdevicefix);
            // put fix data into left results
            ComputeUtil.computeLeftLoginUserNum(resultSetloginuser, userLeftMap);

            // insert to mysql database
            mysqlStatement = getMysqlStatement("insert into paydevice_seven_left (day,timezone,channelid,paydevice,leftdevice,paydevice_seven_left) values (?,"+timezone+",?,?,?,?)");
            // Clears the paying day's non-zero-channel rows for this timezone ahead of the
            // inserts, matching the date the inserts store.
            mysqlStatement.addBatch("delete from paydevice_seven_left where day = '" + enddate + "' and serverid = '0' and platformid = '0' and channelid != '0' and timezone="+timezone+"");
            Timestamp timestamp = new Timestamp(DateUtil.getDay(enddate).getTime());
            // One row per map entry, carrying getDayLeft as the seven-day rate.
            for (Map.Entry<String, UserDayLeftBean> entry : userLeftMap.entrySet()) {
                UserDayLeftBean userDay = entry.getValue();

                mysqlStatement.setTimestamp(1, timestamp);
                mysqlStatement.setString(2, userDay.getId());
                mysqlStatement.setInt(3, userDay.getUserCreateNum());
                mysqlStatement.setInt(4, userDay.getLoginUserNum());
                mysqlStatement.setFloat(5, userDay.getDayLeft());

                mysqlStatement.addBatch();
            }
            // Executes the delete, then every queued insert, in order.
            mysqlStatement.executeBatch();
            // 手动提交当前mysqlStatement的connection
            mysqlStatement.getConnection().commit();

            LOGGER.info("end, useTime={}",timeutil.getTimeAndReset());
        } finally {
            closeAllConnection(mysqlStatement, bigDataStatement, resultSetCreateUser, resultSetloginuser);
        }
    }

    /**
     * Needs exactly day, statementId and timezone; otherwise, or when DateUtil.getDay returns null
     * for day, it returns without doing anything.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
            return ;
        }
        new PayDeviceSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
    }
}
