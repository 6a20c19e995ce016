/*
 * Counts distinct devices per server for one day and timezone from the step-log report tables,
 * keeping only platform 0, channel '0' and non-zero servers. It then replaces that day's matching
 * rows in the MySQL active_device table. When DateUtil.isOpenedDate rejects the day, the run ends
 * early with nothing deleted or written.
 */
package com.fennolor.bi.computev3.offline.server;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDevice extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		Integer.parseInt(timezone);
		day = DateUtil.getFewDaysAgoString(day, 0);

		PreparedStatement mysqlStatement = null;
		Statement bigDataStatement = null;
		ResultSet resultSet = null;
		// This check comes before any connection is taken, so a rejected day leaves existing rows
		// untouched.
		boolean isOpened = DateUtil.isOpenedDate(day);
		if(!isOpened) {
			LOGGER.info("earlier than open date, exit!");
			return ;
		}
		try {
			bigDataStatement = getBigDataStatement(statementId);
			String select_sql;
			// An empty active_stepcode reads totalsteplogreport, and any other value reads
			// totalsteplogreportstep2 with the same filters.
			if (active_stepcode.equals("")){
				select_sql = "select serverid,count(distinct deviceid) from totalsteplogreport where dt = '"+ day +"' and timezone="+timezone+ " " +
					"and platform = 0 and serverid != 0 and channel = '0' group by serverid";

			}else{
				select_sql = "select serverid,count(distinct deviceid) from totalsteplogreportstep2 where dt = '"+ day +"' and timezone="+timezone+ " " +
					"and platform = 0 and serverid != 0 and channel = '0' group by serverid";
			}
			resultSet = bigDataStatement.executeQuery(select_sql);

			// The timezone is spliced into the SQL text, so only day, serverid and the count are
			// bound below.
			mysqlStatement = getMysqlStatement("insert into active_device (day,timezone,serverid,active_device) values (?,"+timezone+",?,?)");

			// This delete runs first in the batch and only touches rows with channel and platform
			// '0' and a non-zero server.
			mysqlStatement.addBatch("delete from active_device where day = '" + day + "' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");

			Timestamp datetime = new Timestamp(DateUtil.getDay(day).getTime());
			while (resultSet.next()) {
				/**
				 * 1  serverid
				 * 2  cnt
				 */
				mysqlStatement.setTimestamp(1,datetime);
				mysqlStatement.setInt(2,resultSet.getInt(1));
				mysqlStatement.setInt(3,resultSet.getInt(2));
				mysqlStatement.addBatch();
			}

			mysqlStatement.executeBatch();
			mysqlStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(mysqlStatement, bigDataStatement, resultSet);
		}

	}

    /**
     * The job needs exactly three arguments with a parseable day; anything else returns without
     * output.
     */
    public static void main(String[] args) throws Exception {
        if(args.length!=3 || DateUtil.getDay(args[0])==null) {
            return ;
        }
		new ActiveDevice().selectAndInsertMysql(args[0],args[1],args[2]);
    }
}
