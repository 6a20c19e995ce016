/*
 * Computes the average concurrent online count per platform for one day and rewrites it into acu
 * with serverid and channelid set to 0. Online samples for the day are read in logtime order, and
 * ComputeUtil.getAcuMap folds them into AcuBean entries. Each entry becomes one insert in a batch
 * that begins with a delete of the day's non-zero-platform rows, followed by a single commit.
 */
package com.fennolor.bi.computev3.offline.platform;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.AcuBean;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Acu extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	//平台并发数
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement bigDataStatement = null;
		ResultSet rs = null;

		try {
			String timeFiled = "";
			String timeCondition = "";
			if (is_multi_timezone.equals("true")) {
				String dayBefore = DateUtil.getFewDaysAgoString(day, -1);
				String dayNext = DateUtil.getFewDaysAgoString(day, 1);
				long startTime = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endTime = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				// In multi-timezone mode, logtime is derived from eventtime shifted by the
				// timezone in hours. The dt range is widened by one day on each side, while
				// eventtime holds to the exact local day. Otherwise the stored logtime column and
				// dt alone are used.
				timeFiled =  " cast(hours_add(from_unixtime(eventtime,'yyyy-MM-dd HH:mm:ss')," + timezone + ") as String) as";
				timeCondition = " dt >= '" + dayBefore + "' and dt <= '" + dayNext + "' and eventtime >= " + startTime + " and eventtime <= " + endTime+ " ";
			} else {
				timeCondition = " dt = '" + day + "' ";
			}
			bigDataStatement = getBigDataStatement(statementId);
			String queryTotalRole = "select " + timeFiled + " logtime, platform,onlinenum,serverid,channel from onlinenum where " + timeCondition + " order by logtime";
			rs = bigDataStatement.executeQuery(queryTotalRole);
			Map<String, AcuBean> acuMap = ComputeUtil.getAcuMap(rs);

			ps = getMysqlStatement("insert into acu (day,timezone,serverid,channelid,platformid,sumonlinenum,number,acu) values (?,"+timezone+",0,0,?,?,?,?)");
			ps.addBatch("delete from acu where day = '" + day + "' and serverid = 0 and channelid = 0 and platformid != 0 and timezone=" + timezone+"");
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			for (Map.Entry<String,AcuBean> entry: acuMap.entrySet()) {
				AcuBean acuBean = entry.getValue();
				ps.setTimestamp(1, ts);
				// The bean id is written as the platform id and must parse as an int.
				ps.setInt(2, Integer.parseInt(acuBean.getId()));
				ps.setLong(3, acuBean.getSumonlinenum());
				ps.setLong(4, acuBean.getNumber());
				// This is integer division of the summed online count by the sample count, with a
				// guard for zero. For example, a sum of 1000 over 288 samples gives 3.
				ps.setLong(5, acuBean.getNumber() > 0 ? acuBean.getSumonlinenum() / acuBean.getNumber() : 0);

				ps.addBatch();
			}

			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		}
		finally {
			closeAllConnection(ps, bigDataStatement, rs);
		}
	}

	public static void main(String[] args) throws Exception{
		if (args.length == 3) {
			if (null != DateUtil.getDay(args[0])) {
				new Acu().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
