/*
 * Sums play time per day from userlogout, grouped by tag value and server, and rewrites the day's
 * server-level rows in da_playtime. Each row holds total play time, distinct users and the integer
 * average per user. When ifornot_country is "true" the query left-joins the tag table so users are
 * grouped by their tag value, with a fixed fallback label for untagged users. Otherwise every row
 * gets the constant 'nation'. Results stream from the big-data query into a MySQL batch that
 * begins with a delete of the old rows and ends with one commit.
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

/**
 * 在线时长
 *
 */
public class DaPlaytime extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementID, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementID, timezone);
		requireNumericTimezone(timezone);

		TimeUtil ti = new TimeUtil();

		PreparedStatement pstmt = null;
		Statement conn = null;
		ResultSet rs = null;
		try {
			StringBuilder sb = new StringBuilder();
			String removeuseridtable = "";
			String removeuseridcolum = "";
			// Anti-join that excludes users with a usertype 1 row in remove_userid_kudu since
			// mOpenDate.
			if (remove_userid != null && remove_userid.equals("true")) {
				StringBuilder rsb = new StringBuilder();
				rsb.append(" left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '").append(mOpenDate).append("' and c.usertype = 1 ");
				removeuseridtable = rsb.toString();
				removeuseridcolum = " and c.userid is null ";
			}
			// Scans the neighbouring dt partitions and bounds eventtime by the local day's first
			// and last second in the given timezone, because the local day straddles partition
			// dates.
			if (is_multi_timezone.equals("true")) {
				String new_day = DateUtil.getFewDaysAgoString(day, -1);
				String new_day1 = DateUtil.getFewDaysAgoString(day, 1);
				long startstamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
				long endstamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
				sb.append("select ");
				StringBuilder tagtablesb = new StringBuilder();
				if (ifornot_country.equals("true")) {
					// Tag rows from mOpenDate through day are joined on userid; users without a
					// match fall to the ifnull label.
					tagtablesb.append(" left join (select id,tagvalue from tag where dt >= '").append(mOpenDate).append("' and dt <= '").append(day).append("') as b on a.userid = b.id ");
					sb.append(" ifnull(b.tagvalue, '未知') as tagvalue ");
				} else {
					sb.append(" 'nation' as tagvalue ");
				}
				sb.append(", a.serverid, sum(a.playtime), count(distinct a.userid) from userlogout a ");
				sb.append(tagtablesb);
				sb.append(removeuseridtable);
				sb.append(" where a.dt >= '");
				sb.append(new_day);
				sb.append("' and a.dt <= '");
				sb.append(new_day1);
				sb.append("' and a.eventtime >= ");
				sb.append(startstamp);
				sb.append(" and a.eventtime <= ");
				sb.append(endstamp);
				sb.append(" ");
				sb.append(removeuseridcolum);
				// Grouping uses the tagvalue alias, so it works for both the joined tag and the
				// constant.
				sb.append(" group by tagvalue, a.serverid");
			} else {
				sb.append("select ");
				StringBuilder tagtablesb = new StringBuilder();
				if (ifornot_country.equals("true")) {
					// Same tag join as the multi-timezone branch, over a single dt partition.
					tagtablesb.append(" left join (select id,tagvalue from tag where dt >= '").append(mOpenDate).append("' and dt <= '").append(day).append("') as b on a.userid = b.id ");
					sb.append(" ifnull(b.tagvalue, '未知') as tagvalue ");
				} else {
					sb.append(" 'nation' as tagvalue ");
				}
				sb.append(", a.serverid, sum(a.playtime), count(distinct a.userid) from userlogout a ");
				sb.append(tagtablesb);
				sb.append(removeuseridtable);
				sb.append(" where a.dt = '");
				sb.append(day);
				sb.append("'");
				sb.append(removeuseridcolum);
				sb.append(" group by tagvalue, a.serverid");
			}
			conn = this.getBigDataStatement(statementID);
			rs = conn.executeQuery(sb.toString());
			StringBuilder fsb = new StringBuilder();
			fsb.append("insert into da_playtime (day, timezone, tagvalue, serverid, sumplaytime, useridnum, da_playtime) values (?,");
			fsb.append(timezone);
			fsb.append(",?,?,?,?,?)");
			pstmt = this.getMysqlStatement(fsb.toString());
			StringBuilder fsb2 = new StringBuilder();
			fsb2.append("delete from da_playtime where day = '");
			fsb2.append(day);
			// Unlike the insert, the delete text has no trailing parenthesis; it is queued first
			// so the old rows for this day and timezone go before the new ones.
			fsb2.append("' and channelid = '0' and platformid = '0' and serverid != '0' and timezone=");
			fsb2.append(timezone);
			
			pstmt.addBatch(fsb2.toString());

			Timestamp today = new Timestamp(DateUtil.getDay(day).getTime());
			while (rs.next()) {
				pstmt.setTimestamp(1, today);
				pstmt.setString(2, rs.getString(1));
				pstmt.setString(3, rs.getString(2));
				pstmt.setLong(4, rs.getLong(3));
				pstmt.setInt(5, rs.getInt(4));
				// Long division truncates, so a total of 3700 over 3 users stores 1233.
				pstmt.setLong(6, rs.getLong(3) / rs.getInt(4));

				pstmt.addBatch();
			}
			pstmt.executeBatch();
			pstmt.getConnection().commit();

			LOGGER.info("end, useTime={}", ti.getTimeAndReset());
		} finally {
			this.closeAllConnection(pstmt, conn, rs);
		}
	}

	/**
	 * Parsing as BigDecimal rejects non-numeric timezones before they reach SQL text; null is
	 * passed through.
	 */
	private static void requireNumericTimezone(String timezone) {
		if (timezone != null) {
			try {
				new BigDecimal(timezone);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("timezone must be numeric: " + timezone, e);
			}
		}
	}

	/**
	 * Expects day, statement id and timezone; anything else, or an unparsable day, returns without
	 * work.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 3 || DateUtil.getDay(args[0]) == null) {
			return;
		}

		new DaPlaytime().selectAndInsertMysql(args[0], args[1], args[2]);
	}

}
