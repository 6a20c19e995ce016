/*
 * Counts the roles active on one day, split by VIP level and role level, and writes one MySQL row
 * per pair. One big-data query joins the day's distinct active role ids with role info that has a
 * non-null VIP level and groups by both levels. Each result row is bound into a batched insert,
 * and the batch is committed once at the end.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveRoleNumByVipAndLevel extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// The result is discarded. The call only throws NumberFormatException when timezone is not
		// an integer, and it does so before any statement is opened, since the value is spliced
		// into SQL as a bare number.
		Integer.parseInt(timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement pInsert = null;
		Statement statement = null;
		ResultSet resultSet = null;
		
		try {
			statement = getBigDataStatement(statementId);
			String sql = "select b.viplevel,b.rolelevel,count(b.roleid) " +
						"from " +
						"(select distinct roleid from dayroleactive where dt='" + day + "' and timezone=" + timezone + ") a " +
						"join (select distinct roleid,viplevel,rolelevel from roleinfo where dt='" + day + "' and timezone=" + timezone + "  and viplevel is not null) b " +
								"on a.roleid=b.roleid " +
								"group by b.viplevel,b.rolelevel";
			resultSet = statement.executeQuery(sql);

			pInsert = getMysqlStatement("insert into active_role_vip_level_num (day,timezone,viplevel,level,rolenum) values (?," + timezone + ",?,?,?)");

			pInsert.addBatch("delete from active_role_vip_level_num where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone=" + timezone +"");
			// One timestamp built from the parsed day is bound to every inserted row.
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(resultSet.next()){
				pInsert.setTimestamp(1, ts);
				// Result columns are viplevel, rolelevel and count, bound to placeholders two,
				// three and four in that order.
				pInsert.setInt(2, resultSet.getInt(1));
				pInsert.setInt(3, resultSet.getInt(2));
				pInsert.setInt(4, resultSet.getInt(3));
				pInsert.addBatch();
			}
			pInsert.executeBatch();
			pInsert.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Runs on failure too, so both statements and the result set are released.
			closeAllConnection(pInsert, statement, resultSet);
		}
	}


	public static void main(String[] args) throws Exception{

		// Does nothing unless exactly three arguments (day, statementId, timezone) are given and
		// DateUtil.getDay accepts the day.
		if(args.length == 3 && null != DateUtil.getDay(args[0])){
			ActiveRoleNumByVipAndLevel arel = new ActiveRoleNumByVipAndLevel();
			arel.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
