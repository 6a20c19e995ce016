/*
 * Fetches one day of attribution metrics from the Adjust KPI API for a given UTC offset and stores
 * them in two MySQL tables. selectAndInsertMysql reads an event token, asks query for five reports
 * (one plain report, four cohort reports), and turns each JSON tree into a flat list of AdjustData
 * through one of the get… parsers. Each list is written in turn into adjust_adv_active_tracker,
 * one column per pass, and the cohort rows also go into adjust_adv_remainandpay_tracker. query
 * reads its API tokens from adjust_daily_param on every call and retries empty answers. mOpenDate
 * and adjust_kpi_url are inherited from SQLBase.
 */
package com.fennolor.bi.compute_timezone.offline.advertise;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.HttpUtil;
import com.fennolor.bi.util.JsonUtil;
import com.fennolor.bi.util.StringUtil;
import com.fennolor.bi.util.TimeUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Batch job class; all database access goes through the getMysqlStatement and closeAllConnection
 * helpers it inherits.
 */
public class AdjustDataStore extends SQLBase {
	
	private static final Logger LOGGER = LoggerFactory.getLogger("calculate");
	/** Tries of an Adjust request that gets no answer, and the pause (ms) before each further try. */
	private static final int ADJUST_TRIES = 3;
	private static final long ADJUST_RETRY_PAUSE = 5000;
	
	/**
	 * Runs the whole load for one day. All five API calls finish before the first write, so a
	 * failed request aborts the run with no table touched. The five passes over
	 * adjust_adv_active_tracker share one row per logdate, timezone, platform, country and
	 * tracker; only the first pass inserts plainly, and the later passes upsert their single
	 * column. Rows already written by an earlier pass therefore keep their other columns.
	 * statementId is only logged.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void selectAndInsertMysql(String day, String statementId, String timezone) throws Exception {
		
		LOGGER.info("start, day={}, statementId={}, timezone={}", day, statementId, timezone);
		// Tracks elapsed time for the final log line.
		TimeUtil time = new TimeUtil();
		
		PreparedStatement respStmt = null;
		ResultSet respRSet = null;
		// Holds the offset as given (e.g. "-5"); every database column takes it through
		// Integer.parseInt, while the API gets the formatted mstimezone.
		String myTimezone = timezone;
		
		try{
			// Open date of the app, in yyyy-MM-dd. The range starts below compare against it.
			Date theOpenDate = DateUtil.parse(mOpenDate, "yyyy-MM-dd");
			// Offsets -119 and -149 are passed to the same helper that gives yesterday from -1.
			// These bound the lookback windows of the cohort queries.
			Date day120 = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -119),"yyyy-MM-dd");
			Date day150 = DateUtil.parse(DateUtil.getFewDaysAgoString(day, -149),"yyyy-MM-dd");
			String yesterday = DateUtil.getFewDaysAgoString(day, -1);
			
			//取出event_token
			respStmt = this.getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'event_token'");
			respRSet = respStmt.executeQuery();
			String eventToken = "";
			while(respRSet.next()){
				eventToken = respRSet.getString(1);
			}
			
			//统一转换时区字符串格式
			String mstimezone = "";
			// Pads the offset to two digits and appends ":00". For example "8" gives "08:00", "10"
			// gives "10:00", "-5" gives "-05:00", "-11" gives "-11:00" and "0" gives "00:00". No
			// plus sign is added for positive offsets. A non-numeric timezone throws
			// NumberFormatException here.
			if(Integer.parseInt(timezone)>=0){
				mstimezone = Math.abs(Integer.parseInt(timezone))>9?(timezone+":00"):("0"+timezone+":00");
			}else{
				// For negatives the sign is dropped with Math.abs and written back before the zero
				// pad, otherwise "-5" would become "0-5:00".
				mstimezone = Math.abs(Integer.parseInt(timezone))>9?(timezone+":00"):("-0"+Math.abs(Integer.parseInt(timezone))+":00");
			}
			
			//请求adjust接口，取得各项指标数据
			Map<String, Object> insAndNew = query(day, day, mstimezone, null, "installs,reattributions,events", null, eventToken, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives", null, null, 1);
			// Cumulative cohort revenue per date, starting at theOpenDate when DateUtil.isBig says
			// it is bigger than day150, and otherwise at day150. Adding day to grouping gives the
			// dates level that getIncomeTillNow walks.
			Map<String, Object> incomeTillNow = query(DateUtil.isBig(theOpenDate, day150)?DateUtil.formatDay(theOpenDate, "yyyy-MM-dd"):DateUtil.formatDay(day150, "yyyy-MM-dd"), day, mstimezone, null, "cohort_revenue", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", null, null, 1);
			// Cohort query over yesterday and day, limited to period 0 through
			// cohort_period_filter.
			Map<String, Object> newPayUser = query(DateUtil.isBig(theOpenDate, DateUtil.parse(yesterday, "yyyy-MM-dd"))?DateUtil.formatDay(theOpenDate, "yyyy-MM-dd"):yesterday, day, mstimezone, null, "paying_users", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
			// Same period-0 cohort filter over the 120-day window, for the paying user size kpi.
			Map<String, Object> payUserTillNow = query(DateUtil.isBig(theOpenDate, day120)?DateUtil.formatDay(theOpenDate, "yyyy-MM-dd"):DateUtil.formatDay(day120, "yyyy-MM-dd"), day, mstimezone, null, "paying_user_size", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0", 2);
			// Periods 0 through 119 for every cohort date in the 120-day window.
			// getRemainAndIncome emits one record per date and period.
			Map<String, Object> remainAndIncome = query(DateUtil.isBig(theOpenDate, day120)?DateUtil.formatDay(theOpenDate, "yyyy-MM-dd"):DateUtil.formatDay(day120, "yyyy-MM-dd"), day, mstimezone, null, "retained_users,revenue_total", null, null, "all", null, null, "os_names,countries,networks,campaigns,adgroups,creatives,day", "day", "0-119", 2);
			
			
			//获取并插入adjust_adv_active_tracker表的installs和newUser字段
			List<AdjustData> datasForInsAndNew = getInsAndNew(insAndNew);
			// Plain insert: this pass creates the row for day. The later passes only upsert onto
			// logdate and key columns.
			respStmt = this.getMysqlStatement("insert into adjust_adv_active_tracker"
					+ "(logdate,timezone,platform,country,tracker,reattributed,install,reattribution,newuser)"
					+ " values (?,?,?,?,?,'all',?,?,?)");
			
			// Rows are flushed and committed every 2000, and once more when cnt reaches the list
			// size, so the last partial batch is sent. For 4500 rows the flushes fall at 2000,
			// 4000 and 4500.
			int cnt = 0;
			// Targets rows of this day and timezone with reattributed 'all', the set this pass
			// writes again.
			respStmt.addBatch("delete from adjust_adv_active_tracker"
					+ " where logdate = '" + day + "' and timezone = " + myTimezone + " and reattributed = 'all'");
			for(AdjustData data : datasForInsAndNew) {
				respStmt.setString(1, day);
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            respStmt.setString(3, data.getPlatform());
	            respStmt.setString(4, data.getCountry());
	            respStmt.setString(5, data.getTracker());
	            
	            respStmt.setInt(6, data.getInstalls());
	            respStmt.setInt(7, data.getReattributions());
	            respStmt.setInt(8, data.getNewUser());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            // cnt is never reset in this pass, so the size check sees the running total.
	            if ((cnt % 2000 == 0) || (cnt == datasForInsAndNew.size())) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	            }
			}
			
			//返回累积收入并插入数据库adjust_adv_active_tracker
			List<AdjustData> datasForIncomeTillNow = getIncomeTillNow(incomeTillNow);
			respStmt = this.getMysqlStatement("insert into adjust_adv_active_tracker"
					+ "(logdate,timezone,platform,country,tracker,reattributed,incometillnow)"
					+ " values (?,?,?,?,?,'all',?) on duplicate key update incomeTillNow=values(incomeTillNow)");
			cnt = 0;
			for(AdjustData data : datasForIncomeTillNow) {
				// logdate comes from each cohort date, not from day. A run therefore refreshes the
				// cumulative revenue of every date back to the window start.
				respStmt.setString(1, data.getDay());
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            respStmt.setString(3, data.getPlatform());
	            respStmt.setString(4, data.getCountry());
	            respStmt.setString(5, data.getTracker());
	            
	            // setDouble keeps the decimal revenue that getIncomeTillNow parsed from text.
	            respStmt.setDouble(6, data.getIncomeTillNow());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            if ((cnt % 2000 == 0) || (cnt == datasForIncomeTillNow.size())) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	            }
			}
			
			//返回新增的付费用户数，插入adjust_adv_active_tracker
			List<AdjustData> datasForNewPayUser = getNewPayUser(newPayUser);
			// Upserts only newpayuser, for yesterday and day.
			respStmt = this.getMysqlStatement("insert into adjust_adv_active_tracker"
					+ "(logdate,timezone,platform,country,tracker,reattributed,newpayuser)"
					+ " values (?,?,?,?,?,'all',?) on duplicate key update newpayuser=values(newpayuser)");
			cnt = 0;
			for(AdjustData data : datasForNewPayUser) {
				respStmt.setString(1, data.getDay());
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            respStmt.setString(3, data.getPlatform());
	            respStmt.setString(4, data.getCountry());
	            respStmt.setString(5, data.getTracker());
	            
	            respStmt.setInt(6, data.getNewPayUser());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            if ((cnt % 2000 == 0) || (cnt == datasForNewPayUser.size())) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	            }
			}
			
			//返回累积付费用户数，插入adjust_adv_active_tracker
			List<AdjustData> datasForPayUserTillNow = getPayUserTillNow(payUserTillNow);
			// Upserts only payusertillnow, once per cohort date in the 120-day window.
			respStmt = this.getMysqlStatement("insert into adjust_adv_active_tracker"
					+ "(logdate,timezone,platform,country,tracker,reattributed,payusertillnow)"
					+ " values (?,?,?,?,?,'all',?) on duplicate key update payusertillnow=values(payusertillnow)");
			cnt = 0;
			for(AdjustData data : datasForPayUserTillNow) {
				respStmt.setString(1, data.getDay());
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            respStmt.setString(3, data.getPlatform());
	            respStmt.setString(4, data.getCountry());
	            respStmt.setString(5, data.getTracker());
	            
	            respStmt.setInt(6, data.getPayUserTillNow());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            if ((cnt % 2000 == 0) || (cnt == datasForPayUserTillNow.size())) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	            }
			}
			
			//返回留存用户数和收入，更新adjust_adv_active_tracker表中的newpay字段
			List<AdjustData> datasForRemainAndPay = getRemainAndIncome(remainAndIncome);
			// Only period-0 rows of yesterday or day are written here; the other periods reach
			// only the second table.
			respStmt = this.getMysqlStatement("insert into adjust_adv_active_tracker"
					+ "(logdate,timezone,platform,country,tracker,reattributed,newpay)"
					+ " values (?,?,?,?,?,'all',?) on duplicate key update newpay=values(newpay)");
			cnt = 0;
			for(AdjustData data : datasForRemainAndPay) {
				// Skips any record whose date is neither yesterday nor day, or whose period is not
				// "0". For example with day 2020-01-10, a record dated 2020-01-09 with period "0"
				// is kept, while 2020-01-09 with period "3" or 2020-01-05 with period "0" is
				// skipped.
				if(!(data.getDay().equals(yesterday) || data.getDay().equals(day)) || !data.getPeriod().equals("0")) {
					continue;
				}
				respStmt.setString(1, data.getDay());
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            respStmt.setString(3, data.getPlatform());
	            respStmt.setString(4, data.getCountry());
	            respStmt.setString(5, data.getTracker());
	            
	            respStmt.setDouble(6, data.getIncome());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            // Because of the filter, cnt can never be matched against the list size. cnt is
	            // reset after each full batch, and the check after the loop sends the remainder.
	            if (cnt % 2000 == 0) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	                cnt = 0;
	            }
			}
			// Flushes the final partial batch. When no record passed the filter, nothing is
			// executed.
			if (cnt != 0) {
                respStmt.executeBatch();
                respStmt.getConnection().commit();
                respStmt.clearBatch();
            }
			
			//插入adjust_adv_remainandpay_tracker表
			respStmt = this.getMysqlStatement("insert into adjust_adv_remainandpay_tracker"
					+ "(createdate,timezone,period,platform,country,tracker,reattributed,remainnum,totalpay)"
					+ " values (?,?,?,?,?,?,'all',?,?) on duplicate key update remainnum=values(remainnum),totalpay=values(totalpay)");
			// Selects rows whose createdate plus period days equals day, that is, every cohort
			// cell that falls on the processed day.
			respStmt.addBatch("delete from adjust_adv_remainandpay_tracker"
					+ " where date_add(createdate, interval period day) = '" + day + "' and timezone = " + myTimezone + " and reattributed = 'all'");
			cnt = 0;
			for(AdjustData data : datasForRemainAndPay) {
				respStmt.setString(1, data.getDay());
	            respStmt.setInt(2, Integer.parseInt(myTimezone));
	            // The period string from the JSON must be an integer; otherwise parseInt throws
	            // and the pass stops after the batches already committed.
	            respStmt.setInt(3, Integer.parseInt(data.getPeriod()));
	            respStmt.setString(4, data.getPlatform());
	            respStmt.setString(5, data.getCountry());
	            respStmt.setString(6, data.getTracker());
	            
	            respStmt.setInt(7, data.getRemain());
	            respStmt.setDouble(8, data.getIncome());
	            
	            respStmt.addBatch();
	            cnt += 1;
	            // Same flush rule as the first pass: every 2000 rows and at the list size.
	            if ((cnt % 2000 == 0) || (cnt == datasForRemainAndPay.size())) {
	                respStmt.executeBatch();
	                respStmt.getConnection().commit();
	                respStmt.clearBatch();
	            }
			}
			
			LOGGER.info("end, useTime={}", time.getTimeAndReset());
			
		}finally{
			// Closes the last statement and result set assigned to these variables.
			this.closeAllConnection(respStmt, respRSet);
		}
	
	}
	
	/**
	 * Expects day, statementId and timezone in that order. With any other argument count, or when
	 * DateUtil.getDay rejects the first argument, main returns without doing anything.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length==3 && DateUtil.getDay(args[0])!=null) {
			new AdjustDataStore().selectAndInsertMysql(args[0], args[1], args[2]);
		}
	}

	/*
	 * 根据apicall_string返回信息，得到installs和newUser字段
	 */
	@SuppressWarnings("unchecked")
	public List<AdjustData> getInsAndNew(Map<String, Object> map) {
		// Walks result_set > os_names > countries > networks > campaigns > adgroups > creatives
		// and emits one record per creative. A token of "0" inherits the token from the level
		// above. For example network "abc", campaign "0", adgroup "def" and creative "0" give
		// tracker "def". Any missing list or token throws NullPointerException.
		List<AdjustData> ans = new ArrayList<AdjustData>();
		
		Object tmp;
		String tracker;
		Map<String, Object> resultMap = (Map<String, Object>)map.get("result_set");
		List<Map<String, Object>> osnamesList = (List<Map<String, Object>>)resultMap.get("os_names");
		for(Map<String, Object> nowMap0 : osnamesList) {
			String platform = (String)nowMap0.get("os_name");
			List<Map<String, Object>> countriesList = (List<Map<String, Object>>)nowMap0.get("countries");
			for(Map<String, Object> nowMap1 : countriesList) {
				String country = (String)nowMap1.get("country");
				List<Map<String, Object>> netWorksList = (List<Map<String, Object>>)nowMap1.get("networks");
				for(Map<String, Object> nowMap2 : netWorksList) {
					String networkTracker = (String)nowMap2.get("token");
					List<Map<String, Object>> campaignsList = (List<Map<String, Object>>)nowMap2.get("campaigns");
					for(Map<String, Object> nowMap3 : campaignsList) {
						String campaignTracker = ((String)nowMap3.get("token")).equals("0") ? networkTracker : (String)nowMap3.get("token");
						List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>)nowMap3.get("adgroups");
						for(Map<String, Object> nowMap4 : adgroupsList) {
							String adgroupTracker = ((String)nowMap4.get("token")).equals("0") ? campaignTracker : (String)nowMap4.get("token");
							List<Map<String, Object>> creativesList = (List<Map<String, Object>>)nowMap4.get("creatives");
							for(Map<String, Object> nowMap5 : creativesList) {
								tracker = ((String)nowMap5.get("token")).equals("0") ? adgroupTracker : (String)nowMap5.get("token");
								tmp = nowMap5.get("kpi_values");
								int installs = ((List<Integer>) tmp).get(0);
								int reattributions = ((List<Integer>) tmp).get(1);
								int newUser = ((List<Integer>) tmp).get(2);
								
								AdjustData newData = new AdjustData();
								newData.setPlatform(platform);
								newData.setCountry(country);
								newData.setTracker(tracker);
								
								newData.setInstalls(installs);
								newData.setReattributions(reattributions);
								newData.setNewUser(newUser);
								
								ans.add(newData);
							}
						}
					}
				}
			}
		}
		return ans;
	}

	/*
	 * 根据apicall_string返回信息，得到incomeTillNow字段
	 */
	@SuppressWarnings("unchecked")
	public List<AdjustData> getIncomeTillNow(Map<String, Object> map) {
		// Same tree walk one level deeper, through each creative's dates, giving one record per
		// tracker and date. The revenue goes through toString and parseDouble, so an integer or
		// decimal JSON number both work.
		List<AdjustData> ans = new ArrayList<AdjustData>();
		
		Object tmp;
		String tracker;
		Map<String, Object> resultMap = (Map<String, Object>)map.get("result_set");
		List<Map<String, Object>> osnamesList = (List<Map<String, Object>>)resultMap.get("os_names");
		for(Map<String, Object> nowMap0 : osnamesList) {
			String platform = (String)nowMap0.get("os_name");
			List<Map<String, Object>> countriesList = (List<Map<String, Object>>)nowMap0.get("countries");
			for(Map<String, Object> nowMap1 : countriesList) {
				String country = (String)nowMap1.get("country");
				List<Map<String, Object>> netWorksList = (List<Map<String, Object>>)nowMap1.get("networks");
				for(Map<String, Object> nowMap2 : netWorksList) {
					String networkTracker = (String)nowMap2.get("token");
					List<Map<String, Object>> campaignsList = (List<Map<String, Object>>)nowMap2.get("campaigns");
					for(Map<String, Object> nowMap3 : campaignsList) {
						String campaignTracker = ((String)nowMap3.get("token")).equals("0") ? networkTracker : (String)nowMap3.get("token");
						List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>)nowMap3.get("adgroups");
						for(Map<String, Object> nowMap4 : adgroupsList) {
							String adgroupTracker = ((String)nowMap4.get("token")).equals("0") ? campaignTracker : (String)nowMap4.get("token");
							List<Map<String, Object>> creativesList = (List<Map<String, Object>>)nowMap4.get("creatives");
							for(Map<String, Object> nowMap5 : creativesList) {
								tracker = ((String)nowMap5.get("token")).equals("0") ? adgroupTracker : (String)nowMap5.get("token");
								List<Map<String, Object>> datesList = (List<Map<String, Object>>)nowMap5.get("dates");
								for(Map<String, Object> nowMap6 : datesList) {
									String day = (String)nowMap6.get("date");
									tmp = nowMap6.get("kpi_values");
									double incomeTillNow = Double.parseDouble(((List<Object>) tmp).get(0).toString());
									
									AdjustData newData = new AdjustData();
									newData.setPlatform(platform);
									newData.setCountry(country);
									newData.setTracker(tracker);
									
									newData.setDay(day);
									newData.setIncomeTillNow(incomeTillNow);
									
									ans.add(newData);
								}
							}
						}
					}
				}
			}
		}
		return ans;
	}

	/*
	 * 根据apicall_string返回信息，得到newPayUser字段
	 */
	@SuppressWarnings("unchecked")
	public List<AdjustData> getNewPayUser(Map<String, Object> map) {
		// Per tracker and date, reads only periods[0]. These queries pass cohort_period_filter
		// "0", so one period is expected; an empty periods list throws IndexOutOfBoundsException.
		List<AdjustData> ans = new ArrayList<AdjustData>();
		
		Object tmp;
		String tracker;
		Map<String, Object> resultMap = (Map<String, Object>)map.get("result_set");
		List<Map<String, Object>> osnamesList = (List<Map<String, Object>>)resultMap.get("os_names");
		for(Map<String, Object> nowMap0 : osnamesList) {
			String platform = (String)nowMap0.get("os_name");
			List<Map<String, Object>> countriesList = (List<Map<String, Object>>)nowMap0.get("countries");
			for(Map<String, Object> nowMap1 : countriesList) {
				String country = (String)nowMap1.get("country");
				List<Map<String, Object>> netWorksList = (List<Map<String, Object>>)nowMap1.get("networks");
				for(Map<String, Object> nowMap2 : netWorksList) {
					String networkTracker = (String)nowMap2.get("token");
					List<Map<String, Object>> campaignsList = (List<Map<String, Object>>)nowMap2.get("campaigns");
					for(Map<String, Object> nowMap3 : campaignsList) {
						String campaignTracker = ((String)nowMap3.get("token")).equals("0") ? networkTracker : (String)nowMap3.get("token");
						List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>)nowMap3.get("adgroups");
						for(Map<String, Object> nowMap4 : adgroupsList) {
							String adgroupTracker = ((String)nowMap4.get("token")).equals("0") ? campaignTracker : (String)nowMap4.get("token");
							List<Map<String, Object>> creativesList = (List<Map<String, Object>>)nowMap4.get("creatives");
							for(Map<String, Object> nowMap5 : creativesList) {
								tracker = ((String)nowMap5.get("token")).equals("0") ? adgroupTracker : (String)nowMap5.get("token");
								List<Map<String, Object>> datesList = (List<Map<String, Object>>)nowMap5.get("dates");
								for(Map<String, Object> nowMap6 : datesList) {
									String day = (String)nowMap6.get("date");
									tmp = nowMap6.get("periods");
									List<Map<String, Object>> periodsList = (List<Map<String, Object>>)tmp;
									//只取第一个period的数据
									tmp = periodsList.get(0).get("kpi_values");
									int newPayUser = ((List<Integer>) tmp).get(0);
									
									AdjustData newData = new AdjustData();
									newData.setPlatform(platform);
									newData.setCountry(country);
									newData.setTracker(tracker);
									
									newData.setDay(day);
									newData.setNewPayUser(newPayUser);
									
									ans.add(newData);
								}
							}
						}
					}
				}
			}
		}
		return ans;
	}
	
	/*
	 * 根据apicall_string返回信息，得到payUserTillNow字段
	 */
	@SuppressWarnings("unchecked")
	public List<AdjustData> getPayUserTillNow(Map<String, Object> map) {
		// Structured like getNewPayUser. Here the first period's first kpi becomes payUserTillNow.
		// The kpi must deserialize as an integer, or unboxing it through the List<Integer> cast
		// throws ClassCastException.
		List<AdjustData> ans = new ArrayList<AdjustData>();
		
		Object tmp;
		String tracker;
		Map<String, Object> resultMap = (Map<String, Object>)map.get("result_set");
		List<Map<String, Object>> osnamesList = (List<Map<String, Object>>)resultMap.get("os_names");
		for(Map<String, Object> nowMap0 : osnamesList) {
			String platform = (String)nowMap0.get("os_name");
			List<Map<String, Object>> countriesList = (List<Map<String, Object>>)nowMap0.get("countries");
			for(Map<String, Object> nowMap1 : countriesList) {
				String country = (String)nowMap1.get("country");
				List<Map<String, Object>> netWorksList = (List<Map<String, Object>>)nowMap1.get("networks");
				for(Map<String, Object> nowMap2 : netWorksList) {
					String networkTracker = (String)nowMap2.get("token");
					List<Map<String, Object>> campaignsList = (List<Map<String, Object>>)nowMap2.get("campaigns");
					for(Map<String, Object> nowMap3 : campaignsList) {
						String campaignTracker = ((String)nowMap3.get("token")).equals("0") ? networkTracker : (String)nowMap3.get("token");
						List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>)nowMap3.get("adgroups");
						for(Map<String, Object> nowMap4 : adgroupsList) {
							String adgroupTracker = ((String)nowMap4.get("token")).equals("0") ? campaignTracker : (String)nowMap4.get("token");
							List<Map<String, Object>> creativesList = (List<Map<String, Object>>)nowMap4.get("creatives");
							for(Map<String, Object> nowMap5 : creativesList) {
								tracker = ((String)nowMap5.get("token")).equals("0") ? adgroupTracker : (String)nowMap5.get("token");
								List<Map<String, Object>> datesList = (List<Map<String, Object>>)nowMap5.get("dates");
								for(Map<String, Object> nowMap6 : datesList) {
									String day = (String)nowMap6.get("date");
									tmp = nowMap6.get("periods");
									List<Map<String, Object>> periodsList = (List<Map<String, Object>>)tmp;
									//只取第一个period的数据
									tmp = periodsList.get(0).get("kpi_values");
									int payUserTillNow = ((List<Integer>) tmp).get(0);
									
									AdjustData newData = new AdjustData();
									newData.setPlatform(platform);
									newData.setCountry(country);
									newData.setTracker(tracker);
									
									newData.setDay(day);
									newData.setPayUserTillNow(payUserTillNow);
									
									ans.add(newData);
								}
							}
						}
					}
				}
			}
		}
		return ans;
	}

	/*
	 * 根据apicall_string返回信息，得到remain,income,period字段
	 */
	@SuppressWarnings("unchecked")
	public List<AdjustData> getRemainAndIncome(Map<String, Object> map) {
		// Emits one record per tracker, date and period. Index 0 is retained_users and index 1 is
		// revenue_total, matching the kpis order given in the call. The period stays a string here
		// and is parsed only when stored.
		List<AdjustData> ans = new ArrayList<AdjustData>();
		
		Object tmp;
		String tracker;
		Map<String, Object> resultMap = (Map<String, Object>)map.get("result_set");
		List<Map<String, Object>> osnamesList = (List<Map<String, Object>>)resultMap.get("os_names");
		for(Map<String, Object> nowMap0 : osnamesList) {
			String platform = (String)nowMap0.get("os_name");
			List<Map<String, Object>> countriesList = (List<Map<String, Object>>)nowMap0.get("countries");
			for(Map<String, Object> nowMap1 : countriesList) {
				String country = (String)nowMap1.get("country");
				List<Map<String, Object>> netWorksList = (List<Map<String, Object>>)nowMap1.get("networks");
				for(Map<String, Object> nowMap2 : netWorksList) {
					String networkTracker = (String)nowMap2.get("token");
					List<Map<String, Object>> campaignsList = (List<Map<String, Object>>)nowMap2.get("campaigns");
					for(Map<String, Object> nowMap3 : campaignsList) {
						String campaignTracker = ((String)nowMap3.get("token")).equals("0") ? networkTracker : (String)nowMap3.get("token");
						List<Map<String, Object>> adgroupsList = (List<Map<String, Object>>)nowMap3.get("adgroups");
						for(Map<String, Object> nowMap4 : adgroupsList) {
							String adgroupTracker = ((String)nowMap4.get("token")).equals("0") ? campaignTracker : (String)nowMap4.get("token");
							List<Map<String, Object>> creativesList = (List<Map<String, Object>>)nowMap4.get("creatives");
							for(Map<String, Object> nowMap5 : creativesList) {
								tracker = ((String)nowMap5.get("token")).equals("0") ? adgroupTracker : (String)nowMap5.get("token");
								List<Map<String, Object>> datesList = (List<Map<String, Object>>)nowMap5.get("dates");
								for(Map<String, Object> nowMap6 : datesList) {
									String day = (String)nowMap6.get("date");
									tmp = nowMap6.get("periods");
									List<Map<String, Object>> periodsList = (List<Map<String, Object>>)tmp;
									for(Map<String, Object> nowMap7 : periodsList) {
										String period = (String)nowMap7.get("period");
										tmp = nowMap7.get("kpi_values");
										int remain = ((List<Integer>) tmp).get(0);
										double income = Double.parseDouble(((List<Object>) tmp).get(1).toString());
										
										AdjustData newData = new AdjustData();
										newData.setPlatform(platform);
										newData.setCountry(country);
										newData.setTracker(tracker);
										
										newData.setDay(day);
										newData.setPeriod(period);
										newData.setRemain(remain);
										newData.setIncome(income);
										
										ans.add(newData);
									}
								}
							}
						}
					}
				}
			}
		}
		return ans;
	}

	
	/**
	 * @param startDate 开始时间
	 * @param endDate 结束时间
	 * @param utcOffset 时区
	 * @param trackerFilter 过滤条件
	 * @param kpis 
	 * @param sandbox  沙盒模式
	 * @param events 返回参数
	 * @param attributionType 安装事件匹配方式
	 * @param attributionSource 归因窗口
	 * @param reattributed 生命周期附属
	 * @param grouping 分组维度
	 * @param period 显示步长
	 * @param cohortPeriodFilter 显示步骤
	 * @param queryType 请求类型（1：报表查询 ；2：生命周期查询）
	 * @return 返回query
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> query(String startDate, String endDate, String utcOffset, String trackerFilter, String kpis, String sandbox, String events, String attributionType, String attributionSource, String reattributed, String grouping, String period, String cohortPeriodFilter, int queryType) throws Exception {
		// Builds and sends one API GET and returns the parsed JSON as a map that keeps key order.
		// queryType 1 calls <app>.json, and any other value calls <app>/cohorts.json. For type 2,
		// period must not be null, because period.equals would throw.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<String, Object> ans = new HashMap<String, Object>();
		
		//取出app_token和user_token
		stmt = this.getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'app_token'");
		rs = stmt.executeQuery();
		String appToken = "";
		while(rs.next()){
			appToken = rs.getString(1);
		}
		stmt = this.getMysqlStatement("select ifnull(paramvalue,'') as value from adjust_daily_param where paramname = 'user_token'");
		rs = stmt.executeQuery();
		String userToken = "";
		while(rs.next()){
			userToken = rs.getString(1);
		}
		
		// Both endpoints are built from the inherited base URL and appToken.
		String url = adjust_kpi_url + appToken + ".json";
		String CohortUrl = adjust_kpi_url + appToken + "/cohorts.json";
		
		Map<String, String> mapParams = new HashMap<String, String>();
		// Optional parameters are added only when non-empty. start_date, end_date, utc_offset,
		// kpis, attribution_type, grouping and user_token are always put, even when their value is
		// null.
		if (!StringUtil.isEmpty(trackerFilter)) {
			mapParams.put("tracker_filter", trackerFilter);
		}
		mapParams.put("start_date", startDate);
		mapParams.put("end_date", endDate);
		mapParams.put("utc_offset", utcOffset);
		
		mapParams.put("kpis", kpis);
		if (!StringUtil.isEmpty(sandbox)) {
			mapParams.put("sandbox", sandbox);
		}
		if (!StringUtil.isEmpty(events)) {
			mapParams.put("events", events);
		}
		if (!StringUtil.isEmpty(attributionSource)) {
			mapParams.put("attribution_source", attributionSource);
		}
		if (!StringUtil.isEmpty(reattributed)) {
			mapParams.put("reattributed", reattributed);
		}
		mapParams.put("attribution_type", attributionType);
		mapParams.put("grouping", grouping);
		// period and its cohort filter are only sent for cohort queries. The filter applies only
		// when the period is "day", so "0-119" asks for periods 0 through 119 of each date.
		if(queryType == 2){
			mapParams.put("period", period);
			// For example period "day" with cohortPeriodFilter "0" sends cohort_period_filter=0;
			// with period "week" the filter would be dropped.
			if (period.equals("day") && !StringUtil.isEmpty(cohortPeriodFilter)) {
				mapParams.put("cohort_period_filter", cohortPeriodFilter);
			}
		}
		mapParams.put("user_token", userToken);
		
		String apiRet = "";
		int tries = 0;
		if(queryType == 1){
			// The request repeats, ADJUST_RETRY_PAUSE apart, until the body is non-empty; after
			// ADJUST_TRIES empty answers the job fails. Each attempt allows 90000 ms.
			do {
				if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
				apiRet = HttpUtil.httpGet(url, mapParams, 90000);   //访问api
			}while ((apiRet==null || apiRet.equals("")) && tries < ADJUST_TRIES); 
		}else{
			do {
				if (tries++ > 0) Thread.sleep(ADJUST_RETRY_PAUSE);
				apiRet = HttpUtil.httpGet(CohortUrl, mapParams, 90000);   //访问api
			}while ((apiRet==null || apiRet.equals("")) && tries < ADJUST_TRIES); 
		}
		// Reached when all ADJUST_TRIES attempts came back null or empty. With 3 tries, the
		// request ran three times with two 5000 ms pauses in between, after which the job stops
		// with this exception.
		if (apiRet==null || apiRet.equals("")) throw new Exception("no answer from " + (queryType == 1 ? url : CohortUrl) + " after " + ADJUST_TRIES + " tries");
		
		// The parsed map's top-level result_set is the entry the get… parsers read.
		ans = (Map<String, Object>) JsonUtil.transToObject(apiRet, new TypeReference<LinkedHashMap<String, Object>>() {});
		return ans;
	}
	
	/**
	 * Flat record for one tracker, holding the platform, country and tracker key together with
	 * whichever metric one of the get… methods filled; other metrics stay 0 or null. It is an
	 * inner class, so each instance is tied to an AdjustDataStore.
	 */
	class AdjustData {
		private String platform;
		private String country;
		private String tracker;
		private String day;
		private String period;
		private int installs;
		private int reattributions;
		private int newUser;
		private int newPayUser;
		private int payUserTillNow;
		private double incomeTillNow;
		private int remain;
		private double income;
		
		/**
		 * Joins the three key parts with underscores, e.g. platform "2", country "us" and tracker
		 * "abc" give "2_us_abc".
		 */
		public String getKey() {
			return this.platform + '_' + this.country + '_' + this.tracker;
		}
		
		public String getPlatform() {
			return this.platform;
		}
		
		/**
		 * Stores a platform code instead of the name; the code is what the platform column
		 * receives. A null os_name throws NullPointerException.
		 */
		public void setPlatform(String os_name) {
			//2 ios
			//3 android
			//9 其他平台
			if(os_name.equals("ios")) {
				this.platform = "2";
			}else if(os_name.equals("android")) {
				this.platform = "3";
			}else {
				this.platform = "9";
			}
		}
		
		public String getCountry() {
			return this.country;
		}
		
		public void setCountry(String country) {
			this.country = country;
		}
		
		public String getTracker() {
			return this.tracker;
		}
		
		public void setTracker(String tracker) {
			this.tracker = tracker;
		}
		
		public String getDay() {
			return this.day;
		}
		
		public void setDay(String day) {
			this.day = day;
		}
		
		public String getPeriod() {
			return this.period;
		}
		
		public void setPeriod(String period) {
			this.period = period;
		}
		
		public int getInstalls() {
			return this.installs;
		}
		
		public void setInstalls(int installs) {
			this.installs = installs;
		}
		
		public int getReattributions() {
			return this.reattributions;
		}
		
		public void setReattributions(int reattributions) {
			this.reattributions = reattributions;
		}
		
		public int getNewUser() {
			return this.newUser;
		}
		
		public void setNewUser(int newUser) {
			this.newUser = newUser;
		}
		
		public int getNewPayUser() {
			return this.newPayUser;
		}
		
		public void setNewPayUser(int newPayUser) {
			this.newPayUser = newPayUser;
		}
		
		public int getPayUserTillNow() {
			return this.payUserTillNow;
		}
		
		public void setPayUserTillNow(int payUserTillNow) {
			this.payUserTillNow = payUserTillNow;
		}
		
		public double getIncomeTillNow() {
			return this.incomeTillNow;
		}
		
		public void setIncomeTillNow(double incomeTillNow) {
			this.incomeTillNow = incomeTillNow;
		}
		
		public int getRemain() {
			return this.remain;
		}
		
		public void setRemain(int remain) {
			this.remain = remain;
		}
		
		public double getIncome() {
			return this.income;
		}
		
		public void setIncome(double income) {
			this.income = income;
		}
	}

}
