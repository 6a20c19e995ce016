/*
 * Counts devices that are new on a local day and whose summed playtime in realtime_rolelogout that
 * day exceeds 60*60, then stores that single number in realtime_new_device_playtime under the
 * all-server ids. selectAndInsertMysql builds the new-device set with the same exclusions and day
 * filter as the five-minute new-device count and joins it to the playtime set. It then deletes the
 * day's row for the timezone, inserts the result and commits. main runs it from day, statementId
 * and timezone arguments.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时表
 * 新增设备在线时长超过1小时数
 */
public class RealTimeNewDevicePlayTime extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device_playtime";
	
	public RealTimeNewDevicePlayTime() {}
	
	/**
     * 
     * @param day = "2015-01-10"
     * @param statementId
     * @throws Exception 
     */
    public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
    	LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
    	day = new SimpleDateFormat("yyyy-MM-dd").format(DateUtil.getDay(day));
    	// Throws NumberFormatException for a non-numeric timezone before it is spliced into SQL.
    	new BigDecimal(timezone); // timezone is a numeric hour offset
    	TimeUtil tu = new TimeUtil();
        PreparedStatement pstmt = null; //write
        PreparedStatement rstmt = null;		//read
        ResultSet rs = null;

        try {
		String fromRemoveDeviceIdSql = "";
		String filterRemoveDeviceIdSql = "";
		// When adid_deviceid_num is set, devices in remove_deviceid with devicetype 1 on or after
		// mOpenDate are dropped through the left join and is-null filter.
		if (adid_deviceid_num != null) {
			fromRemoveDeviceIdSql = " left join remove_deviceid d on a.deviceid = d.deviceid and d.day >= '" + mOpenDate
					+ "' and d.devicetype = 1 ";
			filterRemoveDeviceIdSql = " and d.deviceid is null ";
		}
        String filterDaySql;
    	// Multi-timezone mode bounds logday by the DateUtil -1 and +1 offsets and eventtime by the
    	// local day's first and last second; otherwise one dash-free logday such as 20150110 is
    	// used.
    	if(is_multi_timezone.equals("true")){
    		String sameDayBegin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
    		String sameDayEnd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
    		long beginTimestamp = TimeUtil.strToTimestamp(day+" 00:00:00",timezone);
    		long endTimestamp = TimeUtil.strToTimestamp(day+" 23:59:59",timezone);
    		filterDaySql = " a.logday >="+sameDayBegin+" and a.logday <="+sameDayEnd+" and a.eventtime >="+beginTimestamp+" and a.eventtime <="+endTimestamp+" ";
    	} else {
    		String formattedDay = day.replaceAll("-", "");
    		filterDaySql = " a.logday = " + formattedDay + " ";
    	}
        	//当天新增设备中累计在线时长超过1小时的设备数
			String selectSql = "select count(distinct a.deviceid) from (select distinct a.deviceid from realtime_activeuser a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '"
					+ day + "' and b.timezone = " + timezone + fromRemoveDeviceIdSql
					+ " where " + filterDaySql + filterRemoveDeviceIdSql + " and b.deviceid is null)a inner join (select deviceid from realtime_rolelogout a where "
					+ filterDaySql + " group by deviceid having sum(playtime) > 60 * 60)b on a.deviceid = b.deviceid";

			rstmt = getMysqlReadStatement(selectSql);
			rs = rstmt.executeQuery();

            String insertSql = "insert into " + TABLE
    				+ " (day, timezone, time, serverid, channelid, platformid, new_device)"
    				+ " values (?,"+timezone+",?,?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            
            // Clears the all-server row for day and timezone so a rerun replaces it.
            String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = "+timezone+" and serverid = '0' and channelid = '0' and platformid = '0'";
            pstmt.execute(deleteSql);
            
            Timestamp dayTmp = new Timestamp(DateUtil.getDay(day).getTime());
            // The ungrouped count returns one row, so one row is written, with 0 when no device
            // qualifies and an empty time value.
            while( rs.next()) {
            	Integer value = rs.getInt(1);
            	pstmt.setTimestamp(1, dayTmp);
            	pstmt.setString(2, "");
            	pstmt.setString(3, "0");
            	pstmt.setString(4, "0");
            	pstmt.setString(5, "0");
            	pstmt.setInt(6, value);
            	pstmt.addBatch();
            }
            pstmt.executeBatch();
            pstmt.getConnection().commit();
            
            LOGGER.info("end, useTime={}", tu.getTimeAndReset());
        } finally {
            closeAllConnection(rstmt, pstmt, rs);
        }
    }
    

    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception {
    	if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}
        RealTimeNewDevicePlayTime rtnd = new RealTimeNewDevicePlayTime();
        rtnd.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
