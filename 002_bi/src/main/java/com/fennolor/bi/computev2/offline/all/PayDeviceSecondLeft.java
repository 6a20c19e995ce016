/*
 * Computes next-day retention of paying devices. It counts the distinct devices that paid on D-1,
 * then counts how many of those were active on D, and stores both counts and their ratio in
 * paydevice_second_left under D-1 at the all-server, all-channel and all-platform level. Both
 * counts run on one big-data statement. When computeWithRealdeviceid is set, each device id is
 * first mapped through realdeviceid. The same batch deletes the old row for that day and timezone
 * before inserting the new one.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * 
 * @ClassName: PayDeviceSecondLeft
 * @Description: 付费设备次日留存
 */
public class PayDeviceSecondLeft extends SQLBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String stringDay, String statementId, String timezone ) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", stringDay, statementId, timezone);
        // Rejects a non-numeric timezone before it is concatenated into any SQL.
        requireNumeric(timezone);
        final TimeUtil timeUtil = new TimeUtil();

        PreparedStatement prepareStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // This is the cohort day D-1. The output row is keyed on it, not on stringDay.
        String daybefore = DateUtil.getFewDaysAgoString(stringDay, -1);
       
        try {
        	String is_multi_timezone_sql;

        	// With multi-timezone on, D-1's local bounds are applied to the partitions from D-2 to
        	// D. Otherwise only the partition dt = D-1 is read.
        	if(is_multi_timezone.equals("true")){
        		String daybeforeday = DateUtil.getFewDaysAgoString(daybefore, -1);
        		long startTime = TimeUtil.strToTimestamp(daybefore + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(daybefore + " 23:59:59", timezone);
        		is_multi_timezone_sql =  " dt >= '"+daybeforeday+"' and dt <= '"+stringDay+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" ";
        	}else{
        		is_multi_timezone_sql = " dt = '" + daybefore + "' ";
        	}
        	
            statement = getBigDataStatement(statementId);

            // Counts the payers of D-1. The realdeviceid variant counts the mapped id when one
            // exists and the raw deviceid otherwise, so two raw ids mapped to one real id count
            // once.
            String sql = "select count(distinct deviceid) from addcash where " + is_multi_timezone_sql + "";
            if (computeWithRealdeviceid) {
                sql = "select count(distinct ifnull(b.realdeviceid, a.deviceid)) " + "from "
                        + "(select * from addcash where " + is_multi_timezone_sql + ")" + "a left join "
                        + "(select * from realdeviceid)" + "b on a.deviceid = b.nowdeviceid";
            }
            resultSet = statement.executeQuery(sql);

            Integer paydevice = 0;
            // count yields one row; if no row arrives, paydevice stays 0.
            while (resultSet.next()) {
                paydevice = resultSet.getInt(1);
            }

            // Retained devices are the distinct payers of D-1 that also appear in dayuseractive
            // for D in this timezone.
            String leftsql = "select count(distinct a.deviceid) " + "from " + "("
                    + "select distinct deviceid from addcash where " + is_multi_timezone_sql + "" + ") as a inner join "
                    + "(select distinct deviceid from dayuseractive where " + "dt = '" + stringDay + "' and timezone="+timezone+") b "
                    + "on a.deviceid = b.deviceid ";
            // Ids are mapped before the join, so the real id, not the raw one, has to appear in
            // dayuseractive.
            if (computeWithRealdeviceid) {
                leftsql = "select count(distinct a.deviceid) " + "from " + "("
                        + "select distinct ifnull(b.realdeviceid, a.deviceid) as deviceid " + "from "
                        + "(select * from addcash where " + is_multi_timezone_sql + ")" + "a left join "
                        + "(select * from realdeviceid)" + "b on a.deviceid = b.nowdeviceid" + ")"
                        + "a inner join (select distinct deviceid "
                        + "from dayuseractive where " + "dt = '" + stringDay + "' and timezone="+timezone+") b on a.deviceid = b.deviceid ";
            }

            resultSet1 = statement.executeQuery(leftsql);

            Integer left = 0;
            while (resultSet1.next()) {
                left = resultSet1.getInt(1);
            }

            // timezone is a literal in the VALUES list, so the seven placeholders start at day.
            prepareStatement = getMysqlStatement("insert into paydevice_second_left " + "(day,timezone,serverid,channelid,platformid,"
                    + "paydevice,leftdevice,paydevice_second_left) " + "values " + "(?,"+timezone+",?,?,?,?,?,?)");

            // Queued first and keyed on D-1 like the insert, so a rerun replaces the row rather
            // than duplicating it.
            prepareStatement.addBatch("delete from paydevice_second_left" + " where day = '" + daybefore
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");

            Timestamp timestamp_day = new Timestamp(DateUtil.getDay(daybefore).getTime());
        	
            // Skips the row when there are no payers, so the ratio never divides by zero, while
            // the delete still runs. Example: 30 of 120 payers active gives 30f/120 = 0.25 before
            // ComputeUtil.retainFourDecimal.
            if (paydevice > 0) {
                prepareStatement.setTimestamp(1, timestamp_day);
                prepareStatement.setString(2, "0");
                prepareStatement.setString(3, "0");
                prepareStatement.setString(4, "0");
                prepareStatement.setInt(5, paydevice);
                prepareStatement.setInt(6, left);
                prepareStatement.setFloat(7, ComputeUtil.retainFourDecimal((float) left / paydevice));

                prepareStatement.addBatch();
            }

            prepareStatement.executeBatch();
            prepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes both result sets along with the statements, on success or failure.
            this.closeAllConnection(prepareStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * Throws NumberFormatException for text that is not a decimal number, and NullPointerException
     * for null.
     */
    private static void requireNumeric(String value) {
        new BigDecimal(value);
    }

    /**
     * Runs only with exactly three arguments and a day DateUtil.getDay can parse; otherwise it
     * exits without logging.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayDeviceSecondLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
