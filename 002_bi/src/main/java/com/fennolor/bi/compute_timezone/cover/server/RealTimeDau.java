/*
 * Counts, per server and five-minute bucket, the accounts whose first activity of the day falls in
 * that bucket, reading dayuseractive for one day and timezone. When the inherited ifornot_spark is
 * "1", the counts are also split by tag value. Listed user ids can optionally be excluded through
 * an anti-join. For each variant the old server rows of realtime_dau are deleted first, the new
 * rows are batched, and the batch is executed and committed.
 */
package com.fennolor.bi.compute_timezone.cover.server;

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
 * @ClassName: RealTimeDau
 * @Description: 5分钟的日活跃账号
 *
 */
public class RealTimeDau extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        // The offset is spliced into the SQL text, so it is normalised first: " +8 " becomes "8"
        // and "1E1" becomes "10", while non-numeric text throws NumberFormatException before any
        // query runs.
        timezone = new BigDecimal(timezone.trim()).toPlainString();
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		try{
			String subsql = ""; //左联
            String subkond = ""; //条件
            // A left join with "c.userid is null" keeps only users that have no usertype 1 row in
            // remove_userid_kudu from mOpenDate on; without the flag both fragments stay empty.
            if(remove_userid != null && remove_userid.equals("true")){
            	subsql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 ";
            	subkond = " and c.userid is null ";
            }
            bigdataStatement = getBigDataStatement(statementId);
            if(ifornot_spark.equals("1")){
            	// The inner query keeps each user's earliest logtime per server and tag, so the
            	// outer count puts each user once into the bucket of first activity.
            	bigdataResultSet = bigdataStatement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, tagvalue, count(distinct a.userid) from "+
                		"(select min(a.logtime) as logtime, a.serverid, a.userid, a.tagvalue from dayuseractive a "+subsql+
                		" where a.dt = '" + day + "' and a.timezone = " + timezone + subkond+" group by a.serverid, a.userid, a.tagvalue) a"+
                		" group by fiveMinute, serverid, tagvalue");
                mysqlStatement = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,tagvalue,dau) values (?,"+ timezone +",?,?,'0','0',?,?)");
				// The delete runs immediately, before the loop queues any insert, and removes only
				// server rows with channel and platform '0'.
				mysqlStatement.execute("delete from realtime_dau where day = '" + day + "'" + " and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
                Timestamp dapaiDate = new Timestamp(DateUtil.getDay(day).getTime());
                while(bigdataResultSet.next()){
                	mysqlStatement.setTimestamp(1,dapaiDate);
                	// Characters 11 to 15 of the bucket text are 'HH:mm'.
                	mysqlStatement.setString(2,bigdataResultSet.getString(1).substring(11,16));
                	mysqlStatement.setString(3,bigdataResultSet.getString(2));
                	mysqlStatement.setString(4,bigdataResultSet.getString(3));
                	mysqlStatement.setInt(5,bigdataResultSet.getInt(4));
                    mysqlStatement.addBatch();
                }

                mysqlStatement.executeBatch();
                mysqlStatement.getConnection().commit();
            }else{
            	// Same as above without tagvalue, so the count is column 3 and is bound as
            	// parameter 4.
            	bigdataResultSet = bigdataStatement.executeQuery("select from_unixtime(cast(floor(unix_timestamp(logtime)/300)*300 as bigint)) as fiveMinute, serverid, count(distinct a.userid) from"+
                		" (select min(a.logtime) as logtime, a.serverid, a.userid from dayuseractive a "+subsql+
                		" where a.dt = '" + day + "' and a.timezone = " + timezone + subkond+" group by a.serverid, a.userid) a"+
                		" group by fiveMinute, serverid");
                mysqlStatement = getMysqlStatement("insert into realtime_dau (day,timezone,time,serverid,channelid,platformid,dau) values (?,"+ timezone +",?,?,'0','0',?)");
				mysqlStatement.execute("delete from realtime_dau where day = '" + day + "'" + " and timezone = " + timezone + " and channelid = '0' and platformid = '0' and serverid != '0'");
				Timestamp dapaiDate = new Timestamp(DateUtil.getDay(day).getTime());
                while(bigdataResultSet.next()){
                	mysqlStatement.setTimestamp(1,dapaiDate);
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
	/**
	 * Requires exactly three arguments and a parseable day; otherwise it returns silently.
	 */
	public static void main(String[] args) throws Exception {
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeDau().selectAndInsertMysql(args[0],args[1],args[2]);
        }
	}
}
