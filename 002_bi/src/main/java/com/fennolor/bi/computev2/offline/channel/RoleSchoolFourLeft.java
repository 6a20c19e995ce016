/*
 * Counts, per channel and occupation, roles created on a target day and those of them active on
 * the run day, storing both counts and their ratio in role_school_four_left. selectAndInsertMysql
 * sets the target day beforeDay days away from day and builds a dt filter that depends on the
 * multi-timezone setting. It then queries creations and surviving actives on the big-data
 * statement and folds each into a nested map. Finally it batches a delete and the inserts on MySQL
 * and commits.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoleSchoolFourLeft extends SQLBase{
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	
	/*距离执行时间3天前*/
	private int beforeDay = 3;
	
	/**
	 * day is the activity date and statementId chooses the big-data statement. timezone appears
	 * unquoted in all SQL strings, so it needs to be a bare value such as a number. Rows are
	 * stored under targetDay rather than day.
	 */
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
		PreparedStatement ps = null;
		Statement stmt_bigdata = null;
		ResultSet rs_create = null;
		ResultSet rs_active = null;
		
		// targetDay is day shifted by beforeDay and names the creation date being followed;
		// activity is still read for day. The open-date exit happens before the try, so there is
		// nothing to release.
		String targetDay = DateUtil.getFewDaysAgoString(day, -beforeDay);
		if (!DateUtil.isOpenedDate(targetDay)) {
			LOGGER.info("earlier than open date, exit!");
			return;
		}
		
		try {
			//mysql插入语句
			String insertSql = "insert into role_school_four_left "
					+ "(day,timezone,channelid,school,rolecreate,"
					+ "roleactive,leftrate) values (?,"+timezone+",?,?,?,?,?)";
			String filterSql;
			
			// The inherited is_multi_timezone string is compared literally, so any value other
			// than "true" falls to the single-partition filter.
			if (is_multi_timezone.equals("true")) {
				//dt取目标日期前后各一天，并限定目标日期当天的时间戳区间
				String dt_1 = DateUtil.getFewDaysAgoString(targetDay, -1);
				String dt1 = DateUtil.getFewDaysAgoString(targetDay, 1);
				// Because a local day in timezone can straddle partitions, dt is widened one day
				// each way. The eventtime range, 00:00:00 to 23:59:59 local, narrows the rows back
				// to targetDay.
				long timestamp_start = TimeUtil.strToTimestamp(targetDay + " 00:00:00", timezone);
				long timestamp_end = TimeUtil.strToTimestamp(targetDay + " 23:59:59", timezone);
				filterSql = " dt >= '"+dt_1+"' and dt <= '"+dt1+"' and eventtime >= "+timestamp_start+" and eventtime <= "+timestamp_end+" ";
			}else {
				// When only one time zone is in use, targetDay's dt partition is taken in full.
				filterSql = " dt = '"+targetDay+"' ";
			}
			
			// 获取大数据连接
			stmt_bigdata = getBigDataStatement(statementId);
			// 定义创建角色sql
			String createSql = "select channel, occupation, count(distinct roleid) from rolecreate where "+filterSql+" group by channel, occupation";
			// Each row is a distinct (channel, occupation) pair with its distinct role count;
			// these are loaded into createMap keyed by channel, then occupation.
			rs_create = stmt_bigdata.executeQuery(createSql);
			
			//channel, occupation, count(distinct roleid)
			Map<String, Map<Integer, Integer>> createMap = new HashMap<String, Map<Integer,Integer>>();
			while(rs_create.next()) {
				String channelTmp = rs_create.getString(1);
				Map<Integer, Integer> occupationMap = createMap.get(channelTmp);
				if (occupationMap==null) {
					occupationMap = new HashMap<Integer, Integer>();
					createMap.put(channelTmp, occupationMap);
				}
				// Since getInt gives 0 for SQL NULL, a missing occupation lands under key 0.
				int occupation = rs_create.getInt(2);
				occupationMap.put(occupation, rs_create.getInt(3));
			}
			
			// 定义活跃用户sql
			String activeSql = "select c.channel, c.occupation, count(c.roleid) from  "
					+ "(select distinct roleid from dayroleactive where dt = '"+day+"' and timezone = "+timezone+") as b "
					+ "left join "
					+ " (select distinct channel,roleid,occupation from rolecreate where "+filterSql+") as c "
					+ " on b.roleid = c.roleid  where c.occupation is not null group by c.channel, c.occupation";
					
			// Roles active on day are left-joined to roles created in the window, and the
			// occupation not-null test discards unmatched ones. This leaves a count of roles both
			// created on targetDay and active on day, per channel and occupation.
			rs_active = stmt_bigdata.executeQuery(activeSql);
			
			//channel, occupation, count(c.roleid)
			Map<String, Map<Integer, Integer>> activeMap = new HashMap<String, Map<Integer,Integer>>();
			while(rs_active.next()) {
				String channelTmp = rs_active.getString(1);
				Map<Integer, Integer> occupationMap = activeMap.get(channelTmp);
				if (occupationMap==null) {
					occupationMap = new HashMap<Integer, Integer>();
					activeMap.put(channelTmp, occupationMap);
				}
				int occupation = rs_active.getInt(2);
				occupationMap.put(occupation, rs_active.getInt(3));
			}
			
			//保存至数据库
			ps = getMysqlStatement(insertSql);
			// Put into the batch first, this deletes prior channel-level rows (channelid not '0',
			// serverid and platformid '0') for targetDay and timezone, so repeated runs replace
			// the data.
			String deleteSql = "delete from role_school_four_left where day = '"+targetDay+"' and timezone = "+timezone+" and serverid = '0' and platformid = '0' and channelid != '0' ";
			ps.addBatch(deleteSql);
			
			// The same midnight Timestamp of targetDay becomes the day value of each inserted row.
			Timestamp time = new Timestamp(DateUtil.getDay(targetDay).getTime());
			// 拼接参数
			for(Entry<String, Map<Integer, Integer>> entryTmp:createMap.entrySet()) {
				String channelTmp = entryTmp.getKey();
				for(Entry<Integer, Integer> entryOccu:entryTmp.getValue().entrySet()) {
					Integer occupation = entryOccu.getKey();
					Integer create = entryOccu.getValue();
					// Rows come only from createMap pairs, and active defaults to 0 when activeMap
					// lacks the channel or occupation.
					int active = 0;
					if (activeMap.get(channelTmp)!=null&&activeMap.get(channelTmp).get(occupation)!=null) {
						active = activeMap.get(channelTmp).get(occupation);
					}
					
					ps.setTimestamp(1, time);
					ps.setString(2, channelTmp);
					ps.setInt(3, occupation);
					ps.setInt(4, create);
					ps.setInt(5, active);
					// The 1.0 factor makes the quotient a double before the float cast; 5 active
					// of 20 created gives 0.25 before ComputeUtil.retainFourDecimal. The
					// zero-create branch stores 0.0 without dividing.
					float leftrate = (create == 0 ? 0.0f : 
						ComputeUtil.retainFourDecimal((float) (active * 1.0 / create)));
					ps.setFloat(6, leftrate);
					ps.addBatch();
				}
			}
			// The delete and inserts run together in one batch and are then committed explicitly
			// on the statement's connection.
			ps.executeBatch();
			ps.getConnection().commit();
			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			// Always reached, after success or an exception, and may receive nulls for resources
			// never opened.
			closeAllConnection(ps, stmt_bigdata, rs_create, rs_active);
		}
		
	}

	public static void main(String[] args) throws Exception {
		// Proceeds only with exactly three arguments and a first argument parseable by
		// DateUtil.getDay; otherwise it exits quietly.
		if (args.length==3&&DateUtil.getDay(args[0])!=null) {
			new RoleSchoolFourLeft().selectAndInsertMysql(args[0],args[1],args[2]);
		}
	}
}
