/*
 * Computes, for one end day and time zone, how many devices first created on each of a fixed list
 * of earlier days have recharged since, and how much, and writes the figures to MySQL. For each
 * day offset it builds three queries over the big-data store: by server, by platform and overall.
 * All three are filtered to the media listed in adv_account_config. Every result row becomes one
 * batched insert. Rows already stored for the same end day and time zone are deleted just before
 * the batch runs, so a rerun replaces them.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计算运营总表指标：新增设备LTV
 * 统计维度：服务器、平台、汇总（按媒体过滤）
 * 计算原则：使用广告媒体时区统计
 */
public class AdvNewDeviceLTV extends SQLBase {
	/**
	 * Number of offsets unioned into one query per dimension; with 1, each of the 76 offsets gets
	 * its own three queries.
	 */
	private static final int SeqNum = 1;
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Offsets in days counted back from the end day: 0 to 59 daily, then 89 to 359 every 30, then
	 * 419 to 719 every 60, 76 entries in all.
	 */
	private static final int[] days={0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,89,119,149,179,209,239,269,299,329,359,419,479,539,599,659,719};
	/**
	 * Filled from adv_account_config at the start of each run and read by getMediaSql; it is only
	 * appended to, never cleared.
	 */
	private List<String> mediaList = new ArrayList<String>();
	public AdvNewDeviceLTV(){
	}

	@Override
	public void selectAndInsertMysql(final String day, final String statementId, final String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement updatePreparedStatement = null;
		PreparedStatement deletePreparedStatement = null;
		Statement selectStatementServer = null;
		Statement selectStatementPlatform = null;
		Statement selectStatementTotal = null;
		ResultSet serverResult = null;
		ResultSet platformResult = null;
		ResultSet totalResult = null;
		String loopDay = day;
		ResultSet mediaResultSet = null;
		// End of the end day in the given time zone; the upper eventtime bound of every query, so
		// each offset counts recharges up to the same moment.
		long timestamp = TimeUtil.strToTimestamp(day+" 23:59:59", timezone);
		try {
			// Three separate statements, because the three result sets are read after all three
			// queries have run, and a JDBC Statement closes its previous ResultSet when it
			// executes again.
			selectStatementServer = getBigDataStatement(statementId);
			selectStatementPlatform = getBigDataStatement(statementId);
			selectStatementTotal = getBigDataStatement(statementId);

			// Media are lowercased and deduplicated; this variable is then reused for the insert
			// statement.
			updatePreparedStatement = getMysqlStatement("select distinct lower(media) from adv_account_config");
			mediaResultSet=	updatePreparedStatement.executeQuery();
			while(mediaResultSet.next()){
				mediaList.add(mediaResultSet.getString(1));
			}
			
			// startday is the creation day, endday is the run day; a serverid or platformid of "0"
			// marks the dimension a row is not grouped by.
			updatePreparedStatement = getMysqlStatement("insert into adv_new_device_ltv (startday,endday,timezone,serverid,platformid,addcash_device,cashadd) values (?,?,?,?,?,?,?)");
			
			// Rounds up so a last partial group still runs; with 76 offsets and SeqNum 1 this is
			// 76 iterations.
			int maxIteratorCount = (int) Math.ceil(days.length * 1.0 / SeqNum);
			for (int i = 0; i < maxIteratorCount; i++) {
				StringBuffer DevicesBuffServer = new StringBuffer();
				StringBuffer DevicesBuffPlatform = new StringBuffer();
				StringBuffer DevicesBuffTotal = new StringBuffer();
				for (int j = 0; j < SeqNum; j++) {
					int statIndex = i*SeqNum + j;
					// Guards the last group when the offset count is not a multiple of SeqNum.
					if(statIndex < days.length){
						// A negative count moves back in time, so offset 7 gives the day seven
						// days before the end day.
						String agoDay = DateUtil.getFewDaysAgoString(loopDay, -days[statIndex]);
						// The dt range runs from one day before the creation day to one day after
						// the end day; the exact window comes from the eventtime bounds.
						String tableAdv_addcash_day = DateUtil.getFewDaysAgoString(loopDay, -days[statIndex] - 1);
						String tableAdeventdata_day = DateUtil.getFewDaysAgoString(loopDay, 1);
						
						
						// Start of the creation day in the given time zone, the lower eventtime
						// bound.
						long timestampmac = TimeUtil.strToTimestamp(agoDay+" 00:00:00", timezone);

						String sfstring = "yyyy-MM-dd HH:mm:ss";
						// Days before the opening date are skipped; if a whole group is skipped,
						// the buffers stay empty and no query runs for it.
						if (DateUtil.isOpenedDate(agoDay)) {

							// Joins positive recharges to devices created on agoDay, dropping
							// tracker '1', which AdvNewMac assigns when a device has no matching
							// ad event; the adv_config join supplies the columns the media filter
							// needs.
							String oldSqlString = "select '"+agoDay+"'," +
									"b.serverid,count(distinct a.deviceid),sum(a.cashadd) from " +
									"(select deviceid,cashadd from addcash" +
									" where dt>='"+tableAdv_addcash_day+"'"
									+ " and dt<='"+tableAdeventdata_day+"'" +
											" and eventtime>="+timestampmac+
											" and eventtime<="+timestamp+
											" and cashadd > 0 ) as a "
									+ " join (select serverid,tracker,deviceid from ad_adv_totalmaccreate where dt = '"
									+ agoDay+ "' and timezone = " + timezone + " and tracker != '1') b on a.deviceid = b.deviceid"
									+ " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker "
									+ "where 1 = 1 "+getMediaSql()
									+ "group by b.serverid";
							// The first piece has no leading union, so a group of several offsets
							// reads as one query.
							DevicesBuffServer.append(j == 0 ? "" : " union all ").append(oldSqlString);
							
							oldSqlString = "select '"+agoDay+"',b.platform,count(distinct a.deviceid),sum(a.cashadd) from " +
									"(select deviceid,cashadd from addcash" +
									" where dt>='"+tableAdv_addcash_day+"'"
									+ " and dt<='"+tableAdeventdata_day+"'" +
											" and eventtime>="+timestampmac+
											" and eventtime<="+timestamp+
											" and cashadd > 0 ) as a "
									+ " join (select platform,tracker,deviceid from ad_adv_totalmaccreate where dt = '"
									+ agoDay+ "' and timezone = " + timezone + " and tracker != '1') b on a.deviceid = b.deviceid"
									+ " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker "
									+ "where 1 = 1 "+getMediaSql()
									+ "group by b.platform";
							DevicesBuffPlatform.append(j == 0 ? "" : " union all ").append(oldSqlString);
							
							// Without group by this aggregate returns one row even when nothing
							// matches; its null sum is read by getLong as 0, so each opened offset
							// yields a total row.
							oldSqlString = "select '"+agoDay+"',count(distinct a.deviceid),sum(a.cashadd) from " +
									"(select deviceid,cashadd from addcash" +
									" where dt>='"+tableAdv_addcash_day+"'"
									+ " and dt<='"+tableAdeventdata_day+"'" +
											" and eventtime>="+timestampmac+
											" and eventtime<="+timestamp+
											" and cashadd > 0 ) as a "
									+ " join (select tracker,deviceid from ad_adv_totalmaccreate where dt = '"
									+ agoDay+ "' and timezone = " + timezone + " and tracker != '1') b on a.deviceid = b.deviceid"
									+ " join (select * from adv_config where timezone = " + timezone + ")c on b.tracker = c.tracker "
									+ "where 1 = 1 "+getMediaSql();
							
							DevicesBuffTotal.append(j == 0 ? "" : " union all ").append(oldSqlString);
							
						}
					}
				}
				// Only the server buffer is checked because all three buffers are filled together.
				if (DevicesBuffServer.length() > 0) {
					serverResult = selectStatementServer.executeQuery(DevicesBuffServer.toString());
					platformResult = selectStatementPlatform.executeQuery(DevicesBuffPlatform.toString());
					totalResult = selectStatementTotal.executeQuery(DevicesBuffTotal.toString());
					
					while (serverResult.next()) {
						updatePreparedStatement.setString(1, serverResult.getString(1));
						updatePreparedStatement.setString(2, day);
						updatePreparedStatement.setString(3, timezone);
						updatePreparedStatement.setString(4, serverResult.getString(2));
						// Platform "0" marks a per-server row.
						updatePreparedStatement.setString(5, "0");
						updatePreparedStatement.setLong(6, serverResult.getLong(3));
						updatePreparedStatement.setLong(7, serverResult.getLong(4));
						updatePreparedStatement.addBatch();
					}
					
					while (platformResult.next()) {
						updatePreparedStatement.setString(1, platformResult.getString(1));
						updatePreparedStatement.setString(2, day);
						updatePreparedStatement.setString(3, timezone);
						// Server "0" marks a per-platform row.
						updatePreparedStatement.setString(4, "0");
						updatePreparedStatement.setString(5, platformResult.getString(2));
						updatePreparedStatement.setLong(6, platformResult.getLong(3));
						updatePreparedStatement.setLong(7, platformResult.getLong(4));
						updatePreparedStatement.addBatch();
					}
					
					while (totalResult.next()) {
						updatePreparedStatement.setString(1, totalResult.getString(1));
						updatePreparedStatement.setString(2, day);
						updatePreparedStatement.setString(3, timezone);
						// Both dimensions "0" mark the overall row.
						updatePreparedStatement.setString(4, "0");
						updatePreparedStatement.setString(5, "0");
						updatePreparedStatement.setLong(6, totalResult.getLong(2));
						updatePreparedStatement.setLong(7, totalResult.getLong(3));
						updatePreparedStatement.addBatch();
					}
				}
			}
			// Prepared on the insert's connection so the delete and the batch are committed
			// together at the next step; the delete must run first or it would remove the new
			// rows.
			deletePreparedStatement = updatePreparedStatement.getConnection().prepareStatement("delete from adv_new_device_ltv where endday = ? and timezone = ?");
			deletePreparedStatement.setString(1, day);
			deletePreparedStatement.setString(2, timezone);
			deletePreparedStatement.executeUpdate();
			updatePreparedStatement.executeBatch();
			updatePreparedStatement.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(updatePreparedStatement, selectStatementServer, selectStatementPlatform, selectStatementTotal
					, serverResult, platformResult, totalResult);
			if (deletePreparedStatement != null) {
				deletePreparedStatement.close();
			}
		}

	}

	/**
	 * Returns an empty string when there is no media, so no filter is applied; otherwise e.g. [x,
	 * y] gives "and media in ('x','y') ", whose trailing space keeps it apart from the following
	 * group by.
	 */
	private String getMediaSql(){
		StringBuilder mediaSqlBuilder = new StringBuilder();
		if(mediaList==null||mediaList.size()==0){
			return "";
		}else{
			mediaSqlBuilder.append("and media in (");
			for(String media:mediaList){
				mediaSqlBuilder.append(quoteLiteral(media));
				if(!media.equals(mediaList.get(mediaList.size()-1))){
					mediaSqlBuilder.append(",");
				}
			}
			mediaSqlBuilder.append(") ");
		}
		return mediaSqlBuilder.toString();
	}

	/**
	 * Doubles backslashes before escaping quotes, so the backslash added for a quote is not
	 * doubled again; a'b becomes 'a\'b', and null becomes 'null'.
	 */
	private static String quoteLiteral(String value) {
		return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Expects day, statementId and timezone; anything else, or an unparsable day, makes it exit
	 * without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			new AdvNewDeviceLTV().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
