/*
 * Counts, per project, the accounts created on one day: registrations split into fennolor account
 * types and guests, plus one count for each third-party platform in thirdPlats, and writes them
 * into sdk_user. One query is built by full outer joining a subquery per source, then grouped by
 * project; the rows for the day are deleted in the same batch before the inserts.
 */
package com.fennolor.bi.computev3.offline.sdkos;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountStatistics extends SQLBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Index i names subquery ci and result column ci, and the insert lists the platforms in this
	 * same order after guest, so adding or reordering an entry must change the insert columns and
	 * the setInt calls to match.
	 */
	private static final String[] thirdPlats = { "facebook", "gamecenter", "googleplay", "vk", "instagram", "twitter",
			"apple", "wechat", "qq", "sina", "line"};

	@Override
	public void selectAndInsertMysql(String day, String statementId) throws Exception {
		LOGGER.info("start, day={}, statementId={}", day, statementId);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement statement = null;
		ResultSet rs = null;

		try {
			statement = getBigDataStatement(statementId);

			ps = getMysqlStatement(
					"insert into sdk_user (day,projectid,fennolor,guest,facebook,gamecenter,googleplay,vk,instagram,twitter,apple,wechat,qq,sina,line) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			// 删除
			ps.addBatch("delete from sdk_user where day = '" + day + "' ");

			StringBuilder sb = new StringBuilder();
			sb.append("select projectid, max(fennolor), max(guest) ");
			for (int i = 0; i < thirdPlats.length; i++) {
				sb.append(" ,max(c" + i + ") ");
			}
			sb.append("from(");
			// coalesce takes the first non-null projectid along the joins, and nvl turns a missing
			// count into 0.
			sb.append("select coalesce(a.projectid,b.projectid");
			for (int i = 0; i < thirdPlats.length; i++) {
				sb.append(",c" + i + ".projectid");
			}
			sb.append(") as projectid, nvl(a.fennolor,0) fennolor, nvl(b.guest,0) guest");
			for (int i = 0; i < thirdPlats.length; i++) {
				sb.append(",nvl(c" + i + ".count,0) c" + i + "");
			}
			sb.append(" from ");
			// register create user source
			sb.append(" (select projectid,count(logtime) as fennolor from loongregister "
					+ "where dt = '" + day + "' "
					+ "and accounttype in (1,2,3) "
					+ "group by projectid) as a ");
			sb.append(" full outer join ");
			sb.append(" (select projectid,count(logtime) as guest from loongregister "
					+ "where dt = '" + day + "' "
					+ "and accounttype = 4 "
					+ "group by projectid) as b ");
			sb.append(" on a.projectid = b.projectid");
			// third user source
			for (int i = 0; i < thirdPlats.length; i++) {
				sb.append(" full outer join ");
				sb.append(" (select projectid,count(logtime) as count from thirdaccountadd "
						+ "where dt = '" + day + "' "
						+ "and thirdplat = '" + thirdPlats[i] + "' "
						+ "group by projectid) as c" + i + "");
				// Each third-party subquery joins to the one before it, so a project absent from
				// ci-1 is not matched by ci and comes out as a separate row carrying only ci's
				// count.
				if (i == 0) {
					sb.append(" on a.projectid = c" + i + ".projectid");
				} else {
					sb.append(" on c" + (i - 1) + ".projectid = c" + i + ".projectid");
				}
			}
			// Grouping by projectid with max merges those split rows: each source has at most one
			// nonzero count per project, so max keeps it.
			sb.append(") a group by projectid");
			sb.append(";");
			rs = statement.executeQuery(sb.toString());

			while (rs.next()) {
				// Column 1 is the projectid, so result column n+1 goes to parameter n+1; inserts
				// follow the thirdPlats order after fennolor and guest.
				ps.setString(1, day);
				// Result column k feeds parameter k+1: projectid, fennolor and guest, then the
				// eleven platform counts in thirdPlats order.
				ps.setInt(2, rs.getInt(1));
				ps.setInt(3, rs.getInt(2));
				ps.setInt(4, rs.getInt(3));
				ps.setInt(5, rs.getInt(4));
				ps.setInt(6, rs.getInt(5));
				ps.setInt(7, rs.getInt(6));
				ps.setInt(8, rs.getInt(7));				
				ps.setInt(9, rs.getInt(8));
				ps.setInt(10, rs.getInt(9));
				ps.setInt(11, rs.getInt(10));
				ps.setInt(12, rs.getInt(11));
				ps.setInt(13, rs.getInt(12));
				ps.setInt(14, rs.getInt(13));
				ps.setInt(15, rs.getInt(14));
				ps.addBatch();
			}
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(ps, statement, rs);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && DateUtil.getDay(args[0]) != null) {
			new AccountStatistics().selectAndInsertMysql(args[0], args[1]);
		}
	}
}
