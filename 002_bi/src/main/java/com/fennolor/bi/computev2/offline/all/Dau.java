/*
 * Computes rolling active counts ending on one day. For each start date 0 to 59 days back, it
 * counts the distinct users and distinct devices active from that start through day, grouped by
 * tag. Start dates are handled five at a time, with each round's per-date queries joined by union
 * all into one user query and one device query. The two results are merged by start date and tag
 * before being queued as inserts. The day's existing rows are deleted first, and all inserts run
 * in one batch with a single commit at the end.
 */
package com.fennolor.bi.computev2.offline.all;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Dau滚动活跃统计
 */
public class Dau extends SQLBase
{
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * SeqNum is the number of start dates per union all query, and MaxDayNums is the number of
	 * start dates covered.
	 */
	private static final int SeqNum = 5;
	private static final int MaxDayNums = 60;

	@Override
	public void selectAndInsertMysql(String day, String bigdata, String timezone) throws Exception
	{
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, bigdata, timezone);
		
		TimeUtil tim = new TimeUtil();
		PreparedStatement preparedStatement = null;
		Statement statement = null;
		
		ResultSet rsDau = null;
		ResultSet rsDad = null;
		try {
			statement = getBigDataStatement(bigdata);
			
			// 去设备限制
			String deviceDelJoin = "";
			String deviceWhere = "";
			// Device exclusion is on whenever adid_deviceid_num is set, whatever its value. It
			// drops devices listed in remove_deviceid_kudu with devicetype 1.
			if (adid_deviceid_num !=null) {
				deviceDelJoin = " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate + "' and c.devicetype = 1 ";
				deviceWhere = " and c.deviceid is null ";
			}
			
			// 去 管理员user_id
			String gucjoin1 = "";
			String gucwhere1 = "";
			if (remove_userid !=null && remove_userid.equals("true")) {
				gucjoin1 = " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate + "' and c.usertype = 1 ";
				gucwhere1 = " and c.userid is null ";
			}
			String afterSelect = "";
			String afterJoin = ""; 
			// 按设备国家标签分组
			if (ifornot_country.equals("true")) {
				// Devices without a devicetag row get the empty string as their tag.
				afterSelect = " ifnull(b.tagvalue, '') as tag ";
				afterJoin = " left join (select id,tagvalue from devicetag where dt >= '"+mOpenDate+"' and dt <= '"+day+"') as b on a.deviceid = b.id ";
			} else {
				afterSelect = " 'nation' as tag ";
			}
			String sql89 = "insert into dau (startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) values (?,?,"+timezone+",?,?,?,?,?,?)";
			preparedStatement = getMysqlStatement(sql89);
			// 删除endday==day的数据
			String sql91 = "delete from dau where endday = '" + day + "' and serverid = '0' and channelid = '0' and platformid = '0' and timezone="+timezone;
			// Executed at once rather than batched, so the old rows for this endday are gone
			// before any insert is queued.
			preparedStatement.execute(sql91);
			// ceil(60 / 5) gives 12 rounds.
			int lastDayDis = (int) Math.ceil(MaxDayNums * 1.0 / SeqNum);
			for (int i = 0; i < lastDayDis; i++)// 60天要循环12次，每5天
			{
				//key: startday-tagvalue
				StringBuffer sbdau = new StringBuffer();
				StringBuffer sbdad = new StringBuffer();
				HashMap<String, ThreeStringAndTowIntegerBean> data = new HashMap<>();
				for (int j = 0 ; j < SeqNum; j++)  //循环五次
				{
					// 每批的第一条sql前不加"union all"
					boolean flag = j == 0;
					// The offset runs from 0 down to -59. For example, i=2 and j=3 give -13, so
					// startday is 13 days before day and the window covers 14 days.
					int lastDayNum = -1 * (i * SeqNum + j);
					String lastDay = DateUtil.getFewDaysAgoString(day, lastDayNum);
					// A start date that DateUtil.isOpenedDate rejects adds no query, so that
					// startday gets no row.
					if (DateUtil.isOpenedDate(lastDay)) {
						String backTime = " a.dt >= '" + lastDay + "' and a.dt <= '" + day + "' and a.timezone="+timezone;
						// User counts group by the view's own tagvalue, while device counts group
						// by the device tag built above.
						String sql90 = "select '" + lastDay + "', tagvalue, count(distinct a.userid) from dayuseractive_view a"
								+ gucjoin1 + " where "+backTime+gucwhere1+" group by tagvalue";
						sbdau.append(((flag) ? "" : " union all ")).append(sql90);
						
						String sql92 = "select '" + lastDay + "', "+afterSelect+", count(distinct a.deviceid) from dayuseractive_view a "
								+ afterJoin + deviceDelJoin + " where "+backTime+deviceWhere+" group by tag";
						sbdad.append(((flag) ? "" : " union all ")).append(sql92);
					}
				}
				// 执行批量读dau
				if (sbdau.length() > 0)  
				{
					rsDau = statement.executeQuery(sbdau.toString());
					while (rsDau.next())
					{
						String sday = rsDau.getString(1);
						String stagvalue = rsDau.getString(2);
						Integer userid = rsDau.getInt(3);
						// Keys join startday and tag with '-', so a user row and a device row with
						// the same pair land on one bean. Num1 holds dau and Num2 holds dad.
						String key = sday + "-" + stagvalue;
						ThreeStringAndTowIntegerBean bean = data.computeIfAbsent(key, k -> new ThreeStringAndTowIntegerBean());
						bean.setName1(sday);
						bean.setName2(stagvalue);
						bean.setNum1(userid);
					}
				}
				// 执行批量读dad
				if (sbdad.length() > 0)  
				{
					rsDad = statement.executeQuery(sbdad.toString());
					while (rsDad.next())
					{
						String sday = rsDad.getString(1);
						String stagvalue = rsDad.getString(2);
						Integer deviceid = rsDad.getInt(3);
						String key = sday + "-" + stagvalue;
						ThreeStringAndTowIntegerBean bean = data.computeIfAbsent(key, k -> new ThreeStringAndTowIntegerBean());
						bean.setName1(sday);
						bean.setName2(stagvalue);
						bean.setNum2(deviceid);
					}
				}
				// 批量插数据到mysql
				if (sbdad.length() > 0 || sbdau.length() > 0) // mysql batch insert
				{
					// The map is rebuilt every round, so each bean is queued once. The inserts
					// from all 12 rounds stay in one batch.
					for (ThreeStringAndTowIntegerBean bean : new ArrayList<>(data.values())) {
						preparedStatement.setString(1, bean.getName1());
						// endday is the run day for every row.
						preparedStatement.setString(2, day);
						preparedStatement.setString(3, bean.getName2());
						preparedStatement.setString(4, "0");
						preparedStatement.setString(5, "0");
						preparedStatement.setString(6, "0");
						preparedStatement.setInt(7, bean.getNum1());
						preparedStatement.setInt(8, bean.getNum2());
						preparedStatement.addBatch();
					}
				}
			}
			// A single executeBatch and commit covers every round, so the inserts succeed or fail
			// together.
			preparedStatement.executeBatch();
			preparedStatement.getConnection().commit();// 手动提交
			LOGGER.info("end, useTime={}", tim.getTimeAndReset());
		} finally {
			closeAllConnection(preparedStatement, statement, rsDau, rsDad);
		}
	}

	public static void main(String[] args) throws Exception
	{
        // Runs only with exactly three arguments and a day that DateUtil.getDay parses.
        if(args.length == 3 && DateUtil.getDay(args[0]) != null)
        {
        	Dau activeValue = new Dau();
        	activeValue.selectAndInsertMysql(args[0], args[1], args[2]);
        }
	}

}
