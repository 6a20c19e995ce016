/*
 * Computes, for each hour 0 to 23 of one day and timezone, the running count of distinct active
 * accounts per server whose logtime is at or before the end of that hour. These cumulative counts
 * are written to realtime_dau_total_by_hour. The optional anti-join drops listed user ids. Each
 * hour runs its own query and deletes that hour's old rows at once, while all inserts are batched
 * and executed, then committed, after the loop.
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
 * @ClassName: RealTimeDauTotalByHour
 * @Description: 按小时累计的日活跃账号
 *
 */
public class RealTimeDauTotalByHour extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
    /**
     * Zero padding by hour index: the first ten entries are "0" and the rest are empty, so hour 5
     * gives "05" and hour 14 gives "14".
     */
    private static final String[] hours = new String[] {"0","0","0","0","0","0","0","0","0","0","","","","","","","","","","","","","","","",};;
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timezone) throws Exception {
        LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
        timezone = new BigDecimal(timezone.trim()).toPlainString();
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement mysqlStatement = null;
		Statement bigdataStatement = null;
		ResultSet bigdataResultSet = null;
		// Inclusive bounds, so the loop runs 24 queries.
		int s_hour = 0;
        int e_hour = 23;
		try{
			String subsql = ""; //左联
            String subkond = ""; //条件
            if(remove_userid != null && remove_userid.equals("true")){
            	subsql = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 ";
            	subkond = " and c.userid is null ";
            }
            
            bigdataStatement = getBigDataStatement(statementId);
        	Timestamp dapaiDate = new Timestamp(DateUtil.getDay(day).getTime());
        	mysqlStatement = getMysqlStatement("insert into realtime_dau_total_by_hour (day,timezone,hour,serverid,channelid,platformid,dau) values (?,"+ timezone +",?,?,?,?,?)");
            for (int hour = s_hour;hour <= e_hour;hour++) {
            	// For hour 7 this builds day + " 07:59:59", the last second counted for that hour.
            	String end = day + " " + hours[hour] + hour + ":59:59";
            	// The bound is on logtime only, so each hour's count includes all earlier hours
            	// and hour 23 covers the whole day.
            	bigdataResultSet = bigdataStatement.executeQuery("select a.serverid, count(distinct a.userid)"+
                		" from dayuseractive a "+subsql+ " where a.dt = '" + day + "' and a.timezone = " + timezone + subkond+" and a.logtime <= '"+ end + "' group by a.serverid");
            	// Deletes execute immediately while inserts wait in the batch, so all 24 deletes
            	// finish before any new row is written.
            	mysqlStatement.execute("delete from realtime_dau_total_by_hour where day = '" + day + "'" + " and timezone = " + timezone + " and hour = " + hour + " and channelid = '0' and platformid = '0' and serverid != '0'");
                while(bigdataResultSet.next()){
                	mysqlStatement.setTimestamp(1,dapaiDate);
                	mysqlStatement.setInt(2,hour);
                	mysqlStatement.setString(3,bigdataResultSet.getString(1));
                	mysqlStatement.setString(4,"0");
                	mysqlStatement.setString(5,"0");
                	mysqlStatement.setInt(6,bigdataResultSet.getInt(2));
                    mysqlStatement.addBatch();
                }
                // Each hour's result set is closed before the next query replaces it.
                bigdataResultSet.close();
                
			}
            mysqlStatement.executeBatch();
            mysqlStatement.getConnection().commit();
            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		}finally{
			closeAllConnection(mysqlStatement,bigdataStatement);
		}
	}
	public static void main(String[] args) throws Exception {
        if(args.length == 3 && DateUtil.getDay(args[0]) != null){
            new RealTimeDauTotalByHour().selectAndInsertMysql(args[0],args[1],args[2]);
        }
	}
}
