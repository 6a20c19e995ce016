/*
 * Computes seven-day retention of paying devices. It counts the distinct devices that paid on D-6,
 * counts how many were active on D, and writes both counts with their ratio to
 * paydevice_seven_left under D-6 at the all-server, all-channel and all-platform level. The two
 * queries share one big-data statement. When computeWithRealdeviceid is set, device ids are
 * replaced by their realdeviceid mapping where one exists. A delete for the same day and timezone
 * is queued before the insert, so reruns overwrite the result.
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
 * @ClassName: PayDeviceSevenLeft
 * @Description: 付费设备七日留存
 */
public class PayDeviceSevenLeft extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String stringDay, String statementId, String timezone ) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", stringDay, statementId, timezone);
        // timezone is concatenated into the SQL below, so it is checked as a number first.
        requireNumeric(timezone);
        final TimeUtil timeUtil = new TimeUtil();

        PreparedStatement prepareStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Offset -6 makes the cohort day D-6, so with D counted as the seventh day the window
        // spans seven days. The row is stored under D-6.
        String daybefore = DateUtil.getFewDaysAgoString(stringDay, -6);
       
        try {
        	String is_multi_timezone_sql;

        	// Multi-timezone mode scans the partitions from D-7 to D-5 and keeps only events
        	// inside D-6's local 00:00:00 to 23:59:59. Otherwise it reads just dt = D-6.
        	if(is_multi_timezone.equals("true")){
        		String daybeforeday = DateUtil.getFewDaysAgoString(daybefore, -1);
        		String dayaferday = DateUtil.getFewDaysAgoString(daybefore, 1);
        		long startTime = TimeUtil.strToTimestamp(daybefore + " 00:00:00", timezone);
                long endTime = TimeUtil.strToTimestamp(daybefore + " 23:59:59", timezone);
        		is_multi_timezone_sql =  " dt >= '"+daybeforeday+"' and dt <= '"+dayaferday+"' and eventtime >= "+startTime+" and eventtime <= "+endTime+" ";
        	}else{
        		is_multi_timezone_sql = " dt = '" + daybefore + "' ";
        	}
        	
            statement = getBigDataStatement(statementId);

            // Counts the payers of D-6. The realdeviceid variant counts ifnull(realdeviceid,
            // deviceid), so several raw ids sharing one real id count once.
            String sql = "select count(distinct deviceid) from addcash where " + is_multi_timezone_sql + "";
            if (computeWithRealdeviceid) {
                sql = "select count(distinct ifnull(b.realdeviceid, a.deviceid)) " + "from "
                        + "(select * from addcash where " + is_multi_timezone_sql + ")" + "a left join "
                        + "(select * from realdeviceid)" + "b on a.deviceid = b.nowdeviceid";
            }
            resultSet = statement.executeQuery(sql);

            Integer paydevice = 0;
            // The single count row overwrites 0; no row leaves paydevice at 0.
            while (resultSet.next()) {
                paydevice = resultSet.getInt(1);
            }

            // Counts D-6 payers whose deviceid is also in dayuseractive for D and this timezone.
            String leftsql = "select count(distinct a.deviceid) " + "from " + "("
                    + "select distinct deviceid from addcash where " + is_multi_timezone_sql + "" + ") as a inner join "
                    + "(select distinct deviceid from dayuseractive where " + "dt = '" + stringDay + "' and timezone="+timezone+") b "
                    + "on a.deviceid = b.deviceid ";
            // Mapping comes before the inner join, so it is the mapped id that must match
            // dayuseractive.deviceid.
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

            // Only day and the six values are placeholders; timezone is inlined.
            prepareStatement = getMysqlStatement("insert into paydevice_seven_left " + "(day,timezone,serverid,channelid,platformid,"
                    + "paydevice,leftdevice,paydevice_seven_left) " + "values " + "(?,"+timezone+",?,?,?,?,?,?)");

            // The delete targets D-6 and the 0/0/0 level, matching the row inserted below.
            prepareStatement.addBatch("delete from paydevice_seven_left" + " where day = '" + daybefore
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");

            Timestamp timestamp_day = new Timestamp(DateUtil.getDay(daybefore).getTime());
        	
            // With zero payers no row is added and only the delete runs, which avoids a zero
            // divisor. Example: 200 payers with 50 still active gives 50f/200 = 0.25, passed
            // through ComputeUtil.retainFourDecimal.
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

            // Runs the delete, then the insert if there is one, then commits the connection.
            prepareStatement.executeBatch();
            prepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Closes every opened resource whether the body finished or threw.
            this.closeAllConnection(prepareStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * The BigDecimal parse throws for non-numeric text or null and is otherwise discarded.
     */
    private static void requireNumeric(String value) {
        new BigDecimal(value);
    }

    /**
     * Runs only with three arguments and a parsable day, doing nothing otherwise.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayDeviceSevenLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
