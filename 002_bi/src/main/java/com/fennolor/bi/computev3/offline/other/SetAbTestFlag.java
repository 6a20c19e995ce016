/*
 * Appends rows to the statistics day's partition of setabtestflag, taking each device id and
 * abtest value from that day's userlogin rows. A device is included only if it has no row in any
 * setabtestflag partition dated from mOpenDate on. As a result, each device keeps the abtest value
 * from the first day it was processed, and one Hive insert statement does all the work.
 */
package com.fennolor.bi.computev3.offline.other;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算abtest标识
 * 
 */
public class SetAbTestFlag extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String statisticsDay, String hiveServerId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}", statisticsDay, hiveServerId);
		TimeUtil timeUtil = new TimeUtil();
		ResultSet queryRet = null;
		Statement hiveStatement = null;
		try {
			hiveStatement = getBigDataStatement(hiveServerId);
			StringBuilder insertSB = new StringBuilder();
			insertSB.append("insert into table setabtestflag ");
			insertSB.append("(deviceid, abtest) ");// 结果字段
			insertSB.append("partition(dt='" + statisticsDay + "') ");
			// distinct runs over both columns, so a device showing two abtest values on its first
			// day gets two rows.
			insertSB.append(" select distinct a.deviceid, a.abtest from ");
			// 历史分区过滤放在关联条件里，未匹配的设备才会保留
			insertSB.append("userlogin a left join setabtestflag b on a.deviceid = b.deviceid ");
			// Today's partition is also on or after mOpenDate, so rerunning the same day finds
			// those devices already present and adds nothing.
			insertSB.append("and b.dt >= '" + mOpenDate + "' ");
			insertSB.append("where a.dt = '" + statisticsDay + "' and ");
			insertSB.append("b.deviceid is null");

			// Uses execute rather than executeQuery because the insert returns no rows.
			hiveStatement.execute(insertSB.toString());
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(hiveStatement, queryRet);
		}

	}

	public static void main(String[] args) throws Exception {
		// A wrong argument count is logged; a correct count with an unparseable day returns
		// silently.
		if(null != args && args.length == 3) {
			if(null != DateUtil.getDay(args[0])) {
				new SetAbTestFlag().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
		else {
			LOGGER.error("SetAbTestFlag param error !");
		}
	}
}
