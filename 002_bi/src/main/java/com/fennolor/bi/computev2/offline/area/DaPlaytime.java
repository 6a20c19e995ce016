/*
 * Computes, for one day, total play time, distinct players and play time per player from logout
 * events, split by area and tag value. Channel ids per area come from bi_channel. One select per
 * area is joined with union all into a single big-data query. Every returned row becomes an insert
 * for the day, following a delete on that day and timezone, and all are committed together.
 */
package com.fennolor.bi.computev2.offline.area;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * DA游戏时长  table: da_playtime_area    
*/
public class DaPlaytime extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		TimeUtil timeUtil = new TimeUtil();
        PreparedStatement pst = null;
        PreparedStatement insertPst = null;
        Statement st = null;
        ResultSet rsChannels = null;
		ResultSet rs = null;
		
        try {
			String removeUserJoin = "";
			String removeUserCondition = "";
			// When the flag is "true", users listed in remove_userid_kudu with usertype 1 since
			// the open date are excluded: the left join plus the null test keeps only logouts with
			// no match.
			if (remove_userid != null && remove_userid.equals("true")) {
				removeUserJoin = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '"+mOpenDate+"' and c.usertype = 1 ";
				removeUserCondition = " and c.userid is null ";
			}
            String timeCondition;
			// Multi-timezone mode reads the neighbouring dt partitions and bounds eventtime to the
			// local day in the given timezone.
			if (is_multi_timezone.equals("true")) {
                String dayPre = DateUtil.getFewDaysAgoString(day, -1);
                String dayNext = DateUtil.getFewDaysAgoString(day, 1);
                long beginTimeStamp = TimeUtil.strToTimestamp(day + " 00:00:00", timezone);
                long endTimeStamp = TimeUtil.strToTimestamp(day + " 23:59:59", timezone);
                timeCondition = " a.dt >= '" + dayPre + "' and a.dt <= '" + dayNext + "' and a.eventtime >= " + beginTimeStamp + " and a.eventtime <= " + endTimeStamp + " ";
            } else {
                timeCondition = " a.dt = '" + day + "' ";
            }
			String channelCol;
			String joinSQL;
			// With country tagging the tag comes from the tag table, shown as '未知' when absent;
			// otherwise all rows share 'nation'.
			if (ifornot_country.equals("true")){
				channelCol = " ifnull(b.tagvalue, '未知') as tagvalue ";
				joinSQL = " left join (select id,tagvalue from tag where dt >= '" + mOpenDate + "' and dt <= '" + day + "') as b on a.userid = b.id ";
			} else {
				channelCol = " 'nation' as tagvalue ";
				joinSQL = "";
			}
			Map<String, List<String>> areaChannels = new HashMap<>();
			pst = getMysqlStatement("select distinct area, id from bi_channel");
			rsChannels = pst.executeQuery();
			String key;
			List<String> values;
			while (rsChannels.next()) {
				key = rsChannels.getString(1);
				values = areaChannels.get(key);
				if (values == null) {
					values = new ArrayList<>();
					areaChannels.put(key, values);
        		}
        		values.add(rsChannels.getString(2));
        	}

			st = getBigDataStatement(statementId);

			StringBuffer querySql = new StringBuffer();
			boolean first = true;
			boolean isFirst;
			// Each area yields one select filtered to its channel ids, and only the first has no
			// union all prefix.
			for (Map.Entry<String, List<String>> entry : areaChannels.entrySet()) {
				StringBuffer queryPart = new StringBuffer();
				isFirst = first;
				if (isFirst) {
					first = false;
				}

				// Columns come out as area, tagvalue, summed play time and distinct users, the
				// order the insert loop reads them in.
				queryPart.append(
						"select '" + entry.getKey() + "' as area, " + channelCol + ", sum(a.playtime), count(distinct a.userid) " +
								"from userlogout a " + joinSQL + removeUserJoin + " where " + timeCondition + removeUserCondition + " and a.channel in (");
				for(int i = 0; i < entry.getValue().size(); i++) {
            		if(i != entry.getValue().size() - 1) {
            			queryPart.append("'").append(entry.getValue().get(i)).append("',");
            		} else {
            			queryPart.append("'").append(entry.getValue().get(i)).append("')");
					}
				}
				queryPart.append(" group by tagvalue");

				querySql.append(isFirst ? "" : " union all ").append(queryPart);
			}

			rs= st.executeQuery(querySql.toString());

			String insertSql = "insert into da_playtime_area(day,timezone,tagvalue,area,sumplaytime,useridnum,da_playtime) " +
					"values (?," + timezone + ",?,?,?,?,?)";
            insertPst = getMysqlStatement(insertSql);
            insertPst.addBatch("delete from da_playtime_area where day = '"+day+"' and timezone="+timezone);
            // The day column stores the start of the run day as a timestamp.
            Timestamp beforeDay = new Timestamp(DateUtil.getDay(day).getTime());

            while(rs.next()){
				insertPst.setTimestamp(1, beforeDay);
				// Result column 2 is the tag and column 1 is the area, swapped relative to the
				// insert's placeholder order.
				insertPst.setString(2, rs.getString(2));
				insertPst.setString(3, rs.getString(1));

				insertPst.setLong(4, rs.getLong(3));
				int userIdNum = rs.getInt(4);
				insertPst.setInt(5, userIdNum);
				// Per-player time uses long integer division and is truncated: 9001 total over 4
				// players gives 2250. With no players, 0 is stored instead of dividing.
				insertPst.setLong(6, userIdNum == 0 ? 0 : rs.getLong(3) / userIdNum);
                insertPst.addBatch();
            }

            insertPst.executeBatch();
            insertPst.getConnection().commit();

            LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
        } finally {
			closeAllConnection(pst, insertPst, st, rsChannels, rs);
        }
	}
	
	public static void main(String[] args) throws Exception {
		if(args.length == 3 && DateUtil.getDay(args[0]) != null){
			DaPlaytime dayModel = new DaPlaytime();
			dayModel.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}
}
