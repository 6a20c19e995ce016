/*
 * Counts active roles per occupation over windows that all end on the given day and start 0 to 59
 * days earlier, writing one MySQL row per start day and occupation. For each start day that passes
 * DateUtil.isOpenedDate, a subquery joins the distinct roles active in that window with every
 * occupation recorded for the role since mOpenDate. With SeqNum at 1, each query holds one
 * subquery, so up to 60 queries run. All rows go through one insert batch, committed at the end.
 */
package com.fennolor.bi.computev3.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 活跃角色职业统计比例，对活跃用户进行职业分析
 */
public class ActiveRoleOccupationStatistics extends SQLBase {

	// 查询前MaxDayNums 天的数据，为了加快查询，一次sql多查SeqNum天的数据
	private final static int MaxDayNums = 60;
	/**
	 * With 1, each union has a single part. Raising it merges that many start days into one query,
	 * but the outer loop still runs MaxDayNums times, so offsets would then reach MaxDayNums times
	 * SeqNum minus one.
	 */
	private final static int SeqNum = 1;

	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");;

	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		// 日志
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		Integer.parseInt(timezone);
		TimeUtil timeUtil = new TimeUtil();
		// 变量
		PreparedStatement pInsert = null;
		Statement statement = null;
		ResultSet resultSet = null;

		try {
			statement = getBigDataStatement(statementId);

			String iSql = "insert into active_role_occupation_statistics " +
						"(startday,endday,timezone,serverid,channelid,platformid,occupationid,user_number)" + " "+
						"values (?,?," + timezone + ",?,?,?,?,?)";
			pInsert = getMysqlStatement(iSql);

			pInsert.addBatch("delete from active_role_occupation_statistics " +
					"where endday = '" + day + "' and " +
					"serverid = '0' and " +
					"channelid = '0' and " +
					"platformid = '0' and " +
					"timezone=" + timezone +"");

			int seqNum = ActiveRoleOccupationStatistics.SeqNum;
			int startOffSet, index;
			for (int d = 0; d < ActiveRoleOccupationStatistics.MaxDayNums; d++) // day loop
			{
				StringBuffer buf = new StringBuffer();

				for (int k = 0; k < seqNum; k++) // seq loop
				{
					boolean isFirst = (k == 0);
					// The offset counts back from day. d = 3 with k = 0 gives -3, so the window
					// runs from three days before day through day; d = 0 covers day alone.
					startOffSet = -(d * seqNum + k);
					String previousDay = DateUtil.getFewDaysAgoString(day, startOffSet);
					if (DateUtil.isOpenedDate(previousDay)) {

						String conditions = " dt >= '" + previousDay + "' and dt <= '"+ day + "' ";

						String subQuery = "select '" + previousDay + "', b.occupation,count(distinct a.roleid) " +

								"from " +
								"(select distinct roleid from dayroleactive where " + conditions + " and timezone=" + timezone + ") as a " +
								"left join (select distinct occupation,roleid from totalroleoccupation where dt >= '"+ mOpenDate + "' and dt <= '"+ day + "' and timezone=" + timezone + " and occupation is not null) as b " +
								"on a.roleid = b.roleid " +
								"where b.roleid is not null " +
								"group by b.occupation";

						buf.append(isFirst ? "" : " union all ").append(subQuery);
					}
				}

				// The buffer is empty when no start day in this group passed the check, and then
				// no query is run.
				if (buf.length() > 0) {
					resultSet = statement.executeQuery(buf.toString());
					while(resultSet.next()){
						index = 1;
						// Column one is the start-day literal from the subquery. endday is always
						// the run day, and the three id columns are 0.
						pInsert.setString(index++, resultSet.getString(1));
						pInsert.setString(index++, day);
						pInsert.setInt(index++, 0);
						pInsert.setInt(index++, 0);
						pInsert.setInt(index++, 0);
						pInsert.setInt(index++, resultSet.getInt(2));
						pInsert.setInt(index++, resultSet.getInt(3));
						pInsert.addBatch();
					}
				}
			}

			// commit
			pInsert.executeBatch();
			pInsert.getConnection().commit();

			LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
		} finally {
			closeAllConnection(pInsert, statement, resultSet);
		}
	}

	public static void main(String[] args) throws Exception {

		if(args.length == 3 && null != DateUtil.getDay(args[0])){
			ActiveRoleOccupationStatistics ards = new ActiveRoleOccupationStatistics();
			ards.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
