/*
 * Counts one day's cash-add events per channel, product and amount in the big-data store and
 * rewrites them into addcash_statistics for one timezone. The event window runs from the day's
 * midnight through 23:59:59 in that timezone. The dt partitions from the day before to the day
 * after are scanned, so events of the local day stored under a neighbouring partition are still
 * found. The day's rows for channels other than '0' are deleted and reinserted in one batch.
 */
package com.fennolor.bi.compute_timezone.offline.channel;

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

public class AddcashStatistics extends SQLBase
{
	
	private final static  Logger LOGGER = LoggerFactory.getLogger("calculate");

	/*
	 * statement:充值分布
	 */
	@Override
	public void selectAndInsertMysql(String day,String statementId,String timeZone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day,statementId,timeZone);
		
		// timeZone is pasted straight into the SQL below, so it must parse as a number: a
		// non-numeric value throws NumberFormatException before any query runs.
		timeZone = requireNumeric(timeZone);
		
		TimeUtil tu = new TimeUtil();
		
		PreparedStatement pstmt = null;
		
		Statement stmt = null;
		ResultSet rs = null;
		
		String preDay = DateUtil.getFewDaysAgoString(day,-1);
		String nextday  = DateUtil.getFewDaysAgoString(day,1);
		long start=TimeUtil.strToTimestamp(day+" 00:00:00",timeZone);
		long end=TimeUtil.strToTimestamp(day+" 23:59:59",timeZone);
		try {
			stmt = getBigDataStatement(statementId);
			rs = stmt.executeQuery("select channel, productid, cashadd, count(*), count(distinct userid), sum(cashadd) from addcash "+
			"where dt >= '"+preDay+"' and dt<='"+nextday+"' and eventtime >="+start+" and eventtime<="+end+" " +
					"group by channel, productid, cashadd order by channel, productid, cashadd");

			pstmt = getMysqlStatement("insert into addcash_statistics (day,timezone,serverid,channelid,platformid,productid,cashadd,times,usernum,totalcash) values (?,"+timeZone+",?,?,?,?,?,?,?,?)");
			// Queued before any insert, so it runs first when the batch executes; rows whose
			// channelid is '0' are left alone.
			pstmt.addBatch("delete from addcash_statistics where day = '"+day+"' and platformid = '0' and serverid = '0' and channelid != '0' and timezone="+timeZone+"");
			Timestamp dts = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				pstmt.setTimestamp(1,dts);//日期
				pstmt.setString(2,"0");//服务器
				pstmt.setString(3,rs.getString(1));//渠道
				pstmt.setString(4,"0");//平台
				pstmt.setString(5,rs.getString(2));//表字段: productid
				pstmt.setInt(6,rs.getInt(3));//表字段: cashadd
				pstmt.setInt(7,rs.getInt(4));//表字段: times
				pstmt.setInt(8,rs.getInt(5));//表字段: usernum
				pstmt.setInt(9,rs.getInt(6));//表字段: totalcash
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();
			LOGGER.info("end, useTime={}",tu.getTimeAndReset());
		}finally {
			closeAllConnection(pstmt,stmt,rs);
		}	
	}

	/**
	 * Returns the original, untrimmed string; the BigDecimal is built only so that bad input fails
	 * here.
	 */
	private static String requireNumeric(String value) {
		new BigDecimal(value.trim());
		return value;
	}

	public static void main(String[] args) throws Exception {
		// With any other argument count, or a date that does not parse, main does nothing.
		if(args.length==3&&DateUtil.getDay(args[0])!=null)
		{
			new AddcashStatistics().selectAndInsertMysql(args[0], args[1],args[2]);
		}
	}

}
