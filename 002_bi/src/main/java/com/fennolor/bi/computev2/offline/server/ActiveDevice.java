/*
 * Counts, for one day and timezone, how many distinct devices each server saw in the step-log
 * report, and writes one row per server into the MySQL table active_device. The single public
 * method first checks the timezone and skips days before the open date. It then runs one aggregate
 * query on the big-data side, deletes that day's server rows, inserts the new counts in one batch
 * and commits. main is a thin command-line entry that forwards its three arguments.
 */
package com.fennolor.bi.computev2.offline.server;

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

public class ActiveDevice extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);

		// Throws before any connection opens when timezone is not a number, because the timezone
		// is pasted into every SQL string below.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();
        
        PreparedStatement ps = null;
        Statement st = null;
        ResultSet rs = null;
        
        // A day before the open date runs no query, no delete and no insert, and since nothing has
        // been opened yet the finally block is never reached.
        if(!DateUtil.isOpenedDate(date)){
        	LOGGER.info("earlier than open date, exit!");
        	return;
        }
        
        try {
        	st = getBigDataStatement(statementId);
        	// active_stepcode comes from the base class. An empty value reads totalsteplogreport
        	// and any other value reads totalsteplogreportstep2, with the same filters and
        	// grouping in both.
        	if(active_stepcode.equals("")){
        		rs = st.executeQuery("select serverid,count(distinct deviceid) from totalsteplogreport where dt = '"
                                +date+"' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0'"
                                + " group by serverid");
        	}else{
        		rs = st.executeQuery("select serverid,count(distinct deviceid) from totalsteplogreportstep2 where dt = '"
                                +date+"' and timezone="+timezone+" and platform = 0 and serverid != 0 and channel = '0'"
                				+ " group by serverid");
        	}
            
            // The timezone is a literal in the insert text, so each row binds only the day,
            // serverid and count.
            ps = getMysqlStatement("insert into active_device (day,timezone,serverid,active_device) values (?,"+timezone+",?,?)");
            
            //先删除，后插入
            ps.addBatch("delete from active_device where day = '"+date+"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
            
            // Every inserted row carries this same value: the start of the requested day as
            // DateUtil.getDay returns it.
            Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());
            
            while(rs.next()){
                ps.setTimestamp(1, reportDate_Timestamp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                ps.addBatch();
            }

            ps.executeBatch();
            ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
        } finally {
        	 closeAllConnection(ps, st, rs);
        }

	}

	/**
	 * BigDecimal throws on null and on text it cannot parse. Anything it can parse passes, such as
	 * "8", "-5" or "5.5".
	 */
	private static void requireNumeric(String value) {
		new BigDecimal(value);
	}

	public static void main (String[] args) throws Exception {
		// Runs only with exactly three arguments (day, statement id, timezone) and a day that
		// getDay turns into a non-null date. Otherwise it exits without output.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ActiveDevice().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
