/*
 * Counts, per server and 5-minute slot, the distinct devices whose first activity of the day in
 * the given timezone falls in that slot, and rewrites the day's per-server rows of realtime_dad.
 * Each device's earliest logtime is floored to a 300-second boundary, so a device counts once per
 * server, in the slot of its first event. When adid_deviceid_num is set, devices listed in
 * remove_deviceid_kudu are dropped by an anti-join. When ifornot_spark is "1", counts are also
 * split by a tag. Old rows are deleted before the new ones are batched and committed.
 */
package com.fennolor.bi.computev2.cover.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: RealTimeDad
 * @Description: 5分钟的日活跃设备
 *
 */
public class RealTimeDad extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // Normalizes the offset to a plain number string such as "8" or "-3.5", which is spliced
        // into every query. Non-numeric text throws here, before any statement is opened.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		try{
			String subsql = "";
            String subkond = "";
            // The left join plus the null test keeps only devices with no devicetype 1 entry dated
            // on or after mOpenDate.
            if(adid_deviceid_num != null){
            	subsql = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '"+mOpenDate+"' and c.devicetype = 1 ";
            	subkond = " where c.deviceid is null ";
            }
            bigdataStatement = getBigDataStatement(statementId);
            if(ifornot_spark.equals("1")){
            	String selecttagvalue = " 'nation' as tag ";
                String tagvalue = "";
                // With country tags, devices join their devicetag rows from mOpenDate through day.
                // A device with no tag row drops out, and one with several tag values counts under
                // each. Otherwise every row is tagged 'nation'.
                if(ifornot_country.equals("true")){
                    selecttagvalue = " b.tagvalue as tag ";
                    tagvalue = " inner join (select id,tagvalue from devicetag where dt >= '" + mOpenDate +"' and dt <= '" + day + "') as b on a.deviceid = b.id ";
                }
            	
            	// The inner query takes the earliest logtime per tag, server and device. The outer
            	// floor(seconds / 300) * 300 turns 10:07:42 into 10:05:00, the slot that device
            	// counts in.
            	bigdataResultSet = bigdataStatement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.deviceid), tag from "+
            			"(select min(logtime) as logtime, "+selecttagvalue+", serverid, deviceid from dayuseractive a "+tagvalue+" where dt = '" + day + "'"+
                		" and timezone = " + timezone + " group by tag, serverid, deviceid) a"+subsql+
                		subkond+" group by fiveMinute, serverid, tag");
                mysqlStatement = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,tagvalue,dad) values (?,"+ timezone +",?,?,'0','0',?,?)");
            	// Runs at once, before any insert, clearing this day and timezone's per-server
            	// rows so a rerun does not duplicate them.
            	mysqlStatement.execute("delete from realtime_dad where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
                Timestamp daDate = new Timestamp(DateUtil.getDay(day).getTime());
                while(bigdataResultSet.next()){
                	mysqlStatement.setTimestamp(1,daDate);
                	// Characters 11 to 15 of a yyyy-MM-dd HH:mm:ss value are its HH:mm, used as
                	// the slot label.
                	mysqlStatement.setString(2,bigdataResultSet.getString(1).substring(11,16));
                	mysqlStatement.setString(3,bigdataResultSet.getString(2));
                	// The select list is slot, server, count, tag, so column 4 fills the fourth
                	// parameter and the count in column 3 fills the fifth.
                	mysqlStatement.setString(4,bigdataResultSet.getString(4));
                	mysqlStatement.setInt(5,bigdataResultSet.getInt(3));
                    mysqlStatement.addBatch();
                }

                mysqlStatement.executeBatch();
                mysqlStatement.getConnection().commit();
            }else{

                // The same first-activity slotting without tags. The insert below leaves tagvalue
                // out.
                bigdataResultSet = bigdataStatement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.deviceid) from "+
                		"(select min(logtime) as logtime, serverid, deviceid from dayuseractive where dt = '" + day + "' and timezone = " + timezone + 
                		"  group by serverid, deviceid) a"+subsql+subkond+
                		" group by fiveMinute, serverid");
                mysqlStatement = getMysqlStatement("insert into realtime_dad (day,timezone,time,serverid,channelid,platformid,dad) values (?,"+ timezone +",?,?,'0','0',?)");
            	mysqlStatement.execute("delete from realtime_dad where day = '" + day + "' and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
                Timestamp dadDate = new Timestamp(DateUtil.getDay(day).getTime());
                while(bigdataResultSet.next()){
                	mysqlStatement.setTimestamp(1,dadDate);
                	mysqlStatement.setString(2,bigdataResultSet.getString(1).substring(11,16));
                	mysqlStatement.setString(3,bigdataResultSet.getString(2));
                	mysqlStatement.setInt(4,bigdataResultSet.getInt(3));
                    mysqlStatement.addBatch();
                }

                mysqlStatement.executeBatch();
                mysqlStatement.getConnection().commit();
            }
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(mysqlStatement,bigdataStatement,bigdataResultSet);
		}
	}
	public static void main(String[] args) throws Exception {
        // Runs only with exactly three arguments whose first DateUtil.getDay can parse; otherwise
        // it exits silently.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeDad().selectAndInsertMysql(args[0],args[1],args[2]);
        }
	}

}
