/*
 * Counts, per hour of a local day, devices whose first realtime_addcash event falls in that hour
 * and that have no totalmaccreate row created before the day. The result rewrites the all-server
 * rows of realtime_new_device_addcash_device_by_hour. selectAndInsertMysql builds the query and
 * hands its rows to RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll. It then deletes the
 * day's rows for the timezone, batch-inserts one row per map entry and commits. main runs it from
 * day, statementId and timezone arguments.
 */
package com.fennolor.bi.computev2.realtime.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.RealTimeComputeUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实时表
 * 新增充值设备按小时分布
 */
public class RealTimeNewDeviceAddCashDeviceByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	private static final String TABLE = "realtime_new_device_addcash_device_by_hour";
	
	public RealTimeNewDeviceAddCashDeviceByHour() {}
	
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
		String concatTime;
		String timeItem;
		String filterDaySql;
		// Multi-timezone mode takes each device's first eventtime and shifts it by (timezone-8)
		// hours before cutting out the hour. Otherwise the first logtime is used unchanged.
		if (is_multi_timezone.equals("true")) {
			String sameDayBegin = DateUtil.getFewDaysAgoString(day, -1).replaceAll("-", "");
			String sameDayEnd = DateUtil.getFewDaysAgoString(day, 1).replaceAll("-", "");
			long beginTimestamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
			long endTimestamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
			// The chosen column is aggregated with min and aliased back to its own name, so
			// timeItem can read a.eventtime or a.logtime from the subquery.
			concatTime = " eventtime ";
			timeItem = " left(date_add(FROM_UNIXTIME(a.eventtime),interval ((" + timezone
					+ "-8)*60) minute),13) as hour ";
			// No table prefix is used, because realtime_addcash is read without an alias inside
			// the subquery. The logday bounds come from the DateUtil -1 and +1 offsets, and the
			// eventtime bounds are the local day's first and last second.
			filterDaySql = " logday >=" + sameDayBegin + " and logday <=" + sameDayEnd + " and eventtime >="
					+ beginTimestamp + " and eventtime <=" + endTimestamp + " ";
		} else {
			String formattedDay = day.replaceAll("-", "");
			concatTime = " logtime ";
			timeItem = " left(a.logtime,13) as hour ";
			filterDaySql = " logday = " + formattedDay + " ";
		}
			// Grouping by deviceid before the join makes each device count once, in the hour of
			// its first cash event; the is-null check drops devices created before day.
			String selectSql = "select " + timeItem
					+ ", count(distinct a.deviceid) from (select deviceid, min(" + concatTime + ") as " + concatTime + " from realtime_addcash "
					+ "where " + filterDaySql + " group by deviceid) a left join totalmaccreate b on a.deviceid = b.deviceid and b.createday < '" + day + "' and b.timezone = " + timezone + " where b.deviceid is null"
					+ " group by hour";

			rstmt = getMysqlReadStatement(selectSql);
			rs = rstmt.executeQuery();

            // Map keys go into the hour column and values into the count column; how rows become
            // keys is decided in RealTimeComputeUtil.
            Map<Integer,Integer> newUserAddcashUserMapByHourByAll = RealTimeComputeUtil.getNewUserAddcashUserMapByHourByAll(rs, day);

            String insertSql = "insert into " + TABLE
    				+ " (day,timezone,hour,serverid,channelid,platformid,new_device_addcash_device)"
    				+ " values (?,"+timezone+",?,?,?,?,?)";
            pstmt = getMysqlStatement(insertSql);
            
            // Clears every all-server row of the day and timezone, not just the hours present in
            // the new result.
            String deleteSql = "delete from " + TABLE + " where day = '" + day + "' and timezone = " + timezone + " and serverid = '0' and channelid = '0' and platformid = '0'";
            pstmt.execute(deleteSql);
            
            Timestamp dayTmp = new Timestamp(DateUtil.getDay(day).getTime());
            for( Map.Entry<Integer, Integer> entry : newUserAddcashUserMapByHourByAll.entrySet()) {
            	Integer key = entry.getKey();
            	Integer value = entry.getValue();
            	pstmt.setTimestamp(1, dayTmp);
            	pstmt.setInt(2, key);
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
        RealTimeNewDeviceAddCashDeviceByHour rtnd = new RealTimeNewDeviceAddCashDeviceByHour();
        rtnd.selectAndInsertMysql(args[0],args[1],args[2]);
    }

}
