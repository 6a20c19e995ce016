/*
 * Computes per-channel active-user and active-device counts for windows that all end on dt, reads
 * them from the big-data store and writes them to the MySQL dau table. selectAndInsertMysql builds
 * optional join and filter fragments from inherited settings, deletes the channel rows for dt,
 * then walks 60 start days in groups of five. For each group it runs one unioned user query and
 * one unioned device query and merges the two results by start day, tag and channel. It queues one
 * insert per merged key and sends all inserts in one batch and one commit.
 */
package com.fennolor.bi.computev2.offline.channel;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.ThreeStringAndTowIntegerBean;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Dau extends SQLBase {
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/**
	 * Number of window start days examined, counting back from dt, with dt itself at offset 0.
	 */
	private static final int MaxDayNums = 60;
	private static final int SeqNum = 5;

	@Override
	public void selectAndInsertMysql(String dt, String bigdataFlag, String timezone) throws Exception {
			LOGGER.info("start, day={}, statementId={}, timezone={}", dt, bigdataFlag, timezone);
			// Normalises the timezone through BigDecimal, so 1E+1 becomes 10 before it is spliced
			// into every SQL string; a non-numeric value throws before any query runs.
			timezone = new BigDecimal(timezone).toPlainString();
			TimeUtil timeUtil = new TimeUtil();
			PreparedStatement preStmt = null;
			Statement stmt = null;
			ResultSet rs = null;
			ResultSet rs2 = null;
			try {
				String from_Q_Dau_DeviceID_adjoin = ""; // 链接条件
				String from_Q_Dau_DeviceID_condition = ""; // 删除设备黑名单用户条件
				// When adid_deviceid_num is set, listed devices of devicetype 1 are dropped from
				// device counts by an anti-join: the left join plus the is-null condition.
				if (null != adid_deviceid_num) {
					from_Q_Dau_DeviceID_adjoin += " left join remove_deviceid_kudu c on a.deviceid = c.deviceid and c.dt >= '" + mOpenDate
							+ "' and c.devicetype = 1 ";
					from_Q_Dau_DeviceID_condition += " and c.deviceid is null ";
				}

				String from_Q_Dau_UserID_adjoin = "";
				String from_Q_Dau_UserID_condition = "";
				// The same anti-join removes listed user ids from user counts, but only when
				// remove_userid is the string "true".
				if(remove_userid!=null){
					if(remove_userid.equals("true")){
						from_Q_Dau_UserID_adjoin += " left join remove_userid_kudu c on a.userid = c.userid and c.dt >= '" + mOpenDate
								+ "' and c.usertype = 1 ";
						from_Q_Dau_UserID_condition = " and c.userid is null ";
					}
				}

				String colName = " 'nation' as tag "; // 查询时占位符
				String from_Q_Dau_deviceid_adjoin = "";
				
				// Device rows are grouped by their devicetag value, or by '未知' when no tag row
				// matches; otherwise every device row carries the constant 'nation' tag.
				if (ifornot_country.equals("true")) {
					colName = " ifnull(b.tagvalue, '未知') as tag ";
					from_Q_Dau_deviceid_adjoin = " left join (select id,tagvalue from devicetag where dt >= '" + mOpenDate + "' and dt <= '" + dt
							+ "') as b on a.deviceid = b.id ";

				}
				stmt = getBigDataStatement(bigdataFlag);
				// Parameters 1 to 6 are start day, end day, tag, channel, user count and device
				// count.
				String insert_into_Q_Dau = "insert into dau (startday, endday, timezone, tagvalue, serverid, channelid, platformid, dau, dad) values (?,?,"
						+ timezone + ",?,'0',?,'0',?,?)";
				preStmt = getMysqlStatement(insert_into_Q_Dau);

				// Removes the channel rows (server and platform '0') ending on dt in this timezone,
				// so a rerun for the same day does not leave duplicates.
				String dele_Q_dau = "delete from dau where endday = '" + dt + "' and serverid = '0' and channelid != '0' and platformid = '0' and timezone=" + timezone;

				preStmt.execute(dele_Q_dau); // 生成dau数据, 之前先删除当天数据。
				
				int openDays =1; 
				
				// Integer division gives 60 / 5 = 12 rounds, each covering offsets i*5 to i*5+4.
				int end = MaxDayNums/SeqNum;
				for(int i = 0 ;i<end;i++){
					StringBuffer sqlSb = new StringBuffer();
					StringBuffer sqlSbDeviceID = new StringBuffer();
					HashMap<String,ThreeStringAndTowIntegerBean> dauMap = new HashMap<String,ThreeStringAndTowIntegerBean>();
					for (int j = 0; j < SeqNum; j++) {
						boolean isFirst = (j==0)?true:false;
						// For example, i=2 and j=3 give a start day 13 days before dt, and that
						// window runs from the start day through dt.
						String compute_day = DateUtil.getFewDaysAgoString(dt, -(i*SeqNum+j));
						if(!DateUtil.isOpenedDate(compute_day)){
							continue;
						}
						// The start day is selected as a literal so that rows from the unioned
						// subqueries stay distinguishable.
						String sql = "select '"+compute_day+"',tagvalue, a.channel, count(distinct a.userid) from dayuseractive a"+from_Q_Dau_UserID_adjoin+" where a.dt >= '" + compute_day + "' and a.dt <= '" + dt + "' and a.timezone="+timezone+"" +from_Q_Dau_UserID_condition
								+ " group by tagvalue, a.channel";
						sqlSb.append((isFirst?"":" union all ") + sql);
						
						String sqlDeviceID = "select '"+compute_day+"',"+colName+",channel, count(distinct a.deviceid) from dayuseractive a " + from_Q_Dau_deviceid_adjoin +from_Q_Dau_DeviceID_adjoin+" where a.dt >= '" + compute_day + "' and a.dt <= '" + dt + "' and a.timezone = "+timezone+""+from_Q_Dau_DeviceID_condition
								+ " group by tag, channel";
						sqlSbDeviceID.append((isFirst?"":" union all ") + sqlDeviceID);
					}
					// Every day in this round came before the opening date, so no query is sent.
					if(sqlSb.length()<=0){
						continue;
					}
					rs = stmt.executeQuery(sqlSb.toString());
					while (rs.next()) {
						String startDay = rs.getString(1);
						String tagValue = rs.getString(2);
						String channel = rs.getString(3);
						Integer dauInt = rs.getInt(4);
						// The device loop looks up the same key, so the user row and the device
						// row for a window share one bean: num1 holds the user count and num2 the
						// device count.
						ThreeStringAndTowIntegerBean threeBean = dauMap.computeIfAbsent(startDay+"-"+tagValue+"-"+channel, key -> new ThreeStringAndTowIntegerBean());
						threeBean.setName1(startDay);
						threeBean.setName2(tagValue);
						threeBean.setName3(channel);
						threeBean.setNum1(dauInt);
					}
					rs2 = stmt.executeQuery(sqlSbDeviceID.toString());
					while(rs2.next()){
						String startDay = rs2.getString(1);
						String tagValue = rs2.getString(2);
						String channel = rs2.getString(3);
						Integer dadInt = rs2.getInt(4);
						ThreeStringAndTowIntegerBean towBean = dauMap.computeIfAbsent(startDay+"-"+tagValue+"-"+channel, key -> new ThreeStringAndTowIntegerBean());
						towBean.setName1(startDay);
						towBean.setName2(tagValue);
						towBean.setName3(channel);
						towBean.setNum2(dadInt);
					}
					// The map is rebuilt each round, and each bean becomes one queued insert.
					ArrayList<ThreeStringAndTowIntegerBean> dauList = new ArrayList<ThreeStringAndTowIntegerBean>(dauMap.values());
					for(ThreeStringAndTowIntegerBean bean : dauList){
						preStmt.setString(1, bean.getName1());//startDay
						preStmt.setString(2, dt);//endDay
						preStmt.setString(3, bean.getName2());//tagValue
						preStmt.setString(4, bean.getName3());//channel
						preStmt.setInt(5, bean.getNum1());//dauNum
						preStmt.setInt(6, bean.getNum2());//dadNum
						preStmt.addBatch();
					}
					
				}
				preStmt.executeBatch();
				preStmt.getConnection().commit();
				LOGGER.info("end, useTime={}", timeUtil.getTimeAndReset());
			} finally {
				closeAllConnection(preStmt, stmt, rs, rs2);
			}
	}

	public static void main(String[] args) throws Exception {
		// Runs only with exactly three arguments and a day that DateUtil can parse; otherwise it
		// does nothing.
		if (args.length == 3 && DateUtil.getDay(args[0]) != null) {
			Dau dau = new Dau();
			dau.selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

}
