/*
 * Counts, for one day and timezone, the distinct active roles on each platform split by VIP level
 * and role level, and rewrites those counts into active_role_vip_level_num. One big-data query
 * joins the day's active roles to that day's role info. Its rows stream into an insert batch that
 * begins with a delete of the day's non-zero-platform rows, and a single commit ends the run.
 */
package com.fennolor.bi.computev3.offline.platform;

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

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	//等级分解角色活跃分布表
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);

		TimeUtil timer = new TimeUtil();
		PreparedStatement ps = null;
		Statement bigDataStatement = null;
		ResultSet rs = null;

		try{
			bigDataStatement = getBigDataStatement(statementId);
			// A role whose role info holds more than one distinct viplevel/rolelevel pair that day
			// is counted once in each matching group. Roles with a null viplevel are left out.
			String queryTotalRole = "select a.platform,b.viplevel,b.rolelevel,count(b.roleid) from (select distinct roleid,platform from dayroleactive where dt='" + day + "' and timezone="+timezone+") a join (select distinct roleid,viplevel,rolelevel from roleinfo where dt='" + day + "' and timezone="+timezone+"  and viplevel is not null) b on a.roleid=b.roleid group by a.platform,b.viplevel,b.rolelevel";
			rs = bigDataStatement.executeQuery(queryTotalRole);

			ps = getMysqlStatement("insert into active_role_vip_level_num (day,timezone,platformid,viplevel,level,rolenum) values (?,"+timezone+",?,?,?,?)");
			// This delete is added to the batch before any insert, so executeBatch clears the
			// day's rows first and a rerun replaces them instead of adding a second copy.
			ps.addBatch("delete from active_role_vip_level_num where day = '" + day + "' and serverid = '0' and channelid = '0' and platformid != '0' and timezone="+timezone+"");
			Timestamp ts = new Timestamp(DateUtil.getDay(day).getTime());
			while(rs.next())
			{
				ps.setTimestamp(1, ts);
				ps.setInt(2, rs.getInt(1));
				ps.setInt(3, rs.getInt(2));
				ps.setInt(4, rs.getInt(3));
				ps.setInt(5, rs.getInt(4));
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
			// With fewer or more than three arguments, or a day DateUtil.getDay cannot parse, main
			// returns without doing anything.
			if (null != DateUtil.getDay(args[0])) {
				new ActiveRoleNumByVipAndLevel().selectAndInsertMysql(args[0], args[1], args[2]);
			}
		}
	}
}
