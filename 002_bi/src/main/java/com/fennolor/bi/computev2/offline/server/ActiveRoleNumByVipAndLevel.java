/*
 * Counts, for one day and timezone, the roles that were active on a server grouped by their VIP
 * level and role level, and replaces that day's rows in active_role_vip_level_num. Roles active on
 * the day are joined to that day's roleinfo snapshot on roleid, both filtered by dt and timezone
 * columns, with no event-time window. The old rows are deleted at once, then every group is
 * batched as an insert and committed.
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

public class ActiveRoleNumByVipAndLevel extends SQLBase {

	private  static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String date, String statementId, String timezone) throws Exception {

		LOGGER.info("start, day={}, statementId={}, timezone={}", date, statementId, timezone);

		// Throws on a non-numeric timezone before any statement opens, because the timezone
		// appears in the query and insert text.
		requireNumeric(timezone);

		TimeUtil timer = new TimeUtil();

		PreparedStatement ps = null;
		Statement st = null;
		ResultSet rs = null;

		try {
			st = getBigDataStatement(statementId);

			// Both sides are made distinct first, but count(b.roleid) is not distinct. A role with
			// two VIP/level pairs on the day therefore counts once under each pair. Roles whose
			// viplevel is null are left out.
			rs = st.executeQuery("select a.serverid,b.viplevel,b.rolelevel,count(b.roleid) from (select distinct roleid,serverid from dayroleactive"
				+ " where dt='"+date+"' and timezone="+timezone+") a join (select distinct roleid,viplevel,rolelevel from roleinfo where dt='"+date+"'"
				+ " and timezone="+timezone+"  and viplevel is not null) b on a.roleid=b.roleid group by a.serverid,b.viplevel,b.rolelevel");
            
			ps = getMysqlStatement("insert into active_role_vip_level_num (day,timezone,serverid,viplevel,level,rolenum) values (?,"+timezone+",?,?,?,?)");

			// This delete runs at once through execute rather than through the batch, so it
			// finishes before any insert is queued.
			ps.execute("delete from active_role_vip_level_num where day = '"+date+"' and channelid = '0' and platformid = '0' and serverid != '0' and timezone="+timezone+"");
			
			Timestamp reportDate_Timestamp = new Timestamp(DateUtil.getDay(date).getTime());
			
			while(rs.next()){
                ps.setTimestamp(1, reportDate_Timestamp);
                ps.setString(2,rs.getString(1));
                ps.setInt(3,rs.getInt(2));
                // rolelevel is bound as an int, so a NULL role level is stored as 0 by getInt.
                ps.setInt(4,rs.getInt(3));
                ps.setInt(5,rs.getInt(4));
                ps.addBatch();
            }

			ps.executeBatch();
			ps.getConnection().commit();

			LOGGER.info("end, useTime={}", timer.getTimeAndReset());
		} finally {
			closeAllConnection(ps, st, rs);
		}
	}

	private static void requireNumeric(String value) {
		new BigDecimal(value);
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new ActiveRoleNumByVipAndLevel().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
