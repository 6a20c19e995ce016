/*
 * Computes third-day retention of paying devices. It counts the distinct devices that paid on D-2
 * and how many of them were active on D, then stores both counts and their ratio in
 * paydevice_third_left under D-2 at the all-server, all-channel and all-platform level. Both
 * queries use one big-data statement, and with computeWithRealdeviceid set, raw device ids are
 * first replaced by their realdeviceid mapping. The batch deletes the existing row for that day
 * and timezone before inserting, so repeated runs leave a single row.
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
 * @ClassName: PayDeviceThirdLeft
 * @Description: 付费设备三日留存
 */
public class PayDeviceThirdLeft extends SQLBase{

    private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

    @Override
    public void selectAndInsertMysql(String stringDay, String statementId, String timezone ) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", stringDay, statementId, timezone);
        // Validates timezone as a number before it is placed into any query text.
        requireNumeric(timezone);
        final TimeUtil timeUtil = new TimeUtil();

        PreparedStatement prepareStatement = null;
        Statement statement = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // Offset -2 makes the cohort day D-2, the first of three days ending on D. The result is
        // stored under D-2.
        String daybefore = DateUtil.getFewDaysAgoString(stringDay, -2);
       
        try {
        	String is_multi_timezone_sql;

        	// With multi-timezone on, the partitions from D-3 to D-1 are read and trimmed by
        	// eventtime to D-2's local day. Otherwise only dt = D-2 is used.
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

            // Counts the payers of D-2. With real ids, ifnull keeps the raw deviceid when no
            // mapping exists, and distinct merges raw ids that map to the same real id.
            String sql = "select count(distinct deviceid) from addcash where " + is_multi_timezone_sql + "";
            if (computeWithRealdeviceid) {
                sql = "select count(distinct ifnull(b.realdeviceid, a.deviceid)) " + "from "
                        + "(select * from addcash where " + is_multi_timezone_sql + ")" + "a left join "
                        + "(select * from realdeviceid)" + "b on a.deviceid = b.nowdeviceid";
            }
            resultSet = statement.executeQuery(sql);

            Integer paydevice = 0;
            // The count query returns one row; if none arrives, paydevice stays 0.
            while (resultSet.next()) {
                paydevice = resultSet.getInt(1);
            }

            // Retention counts payers of D-2 that also have a dayuseractive entry on D in this
            // timezone.
            String leftsql = "select count(distinct a.deviceid) " + "from " + "("
                    + "select distinct deviceid from addcash where " + is_multi_timezone_sql + "" + ") as a inner join "
                    + "(select distinct deviceid from dayuseractive where " + "dt = '" + stringDay + "' and timezone="+timezone+") b "
                    + "on a.deviceid = b.deviceid ";
            // The real id is substituted before joining, so activity has to be recorded under that
            // mapped id to be counted.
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

            // timezone is a literal in the VALUES list, so placeholders start at day, followed by
            // the three "0" levels.
            prepareStatement = getMysqlStatement("insert into paydevice_third_left " + "(day,timezone,serverid,channelid,platformid,"
                    + "paydevice,leftdevice,paydevice_third_left) " + "values " + "(?,"+timezone+",?,?,?,?,?,?)");

            // Queued before the insert and keyed on D-2, so a rerun replaces the row instead of
            // duplicating it.
            prepareStatement.addBatch("delete from paydevice_third_left" + " where day = '" + daybefore
                    + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone+"");

            Timestamp timestamp_day = new Timestamp(DateUtil.getDay(daybefore).getTime());
        	
            // A zero payer count inserts nothing and leaves only the delete, keeping the divisor
            // non-zero. Example: 80 payers with 20 active gives 20f/80 = 0.25, then
            // ComputeUtil.retainFourDecimal is applied.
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

            // Executes the delete and the optional insert, then commits.
            prepareStatement.executeBatch();
            prepareStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
            // Releases both result sets and both statements in every outcome.
            this.closeAllConnection(prepareStatement, statement, resultSet, resultSet1);
        }
    }

    /**
     * Only the exception matters: non-numeric text throws NumberFormatException and null throws
     * NullPointerException.
     */
    private static void requireNumeric(String value) {
        new BigDecimal(value);
    }

    /**
     * Needs exactly three arguments and a parsable day; with any other input it returns silently.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
            new PayDeviceThirdLeft().selectAndInsertMysql(args[0], args[1], args[2]);
        }
    }
}
