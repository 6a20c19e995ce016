/*
 * Reads settings from a system_config table through SQLBase read statements, and turns JDBC result
 * sets or in-memory login and loss tallies into aggregated report data. The report data covers
 * retention and loss ratios, average and peak online counts, login-frequency counts, level
 * distributions, payment-size buckets and day-since sections. It also builds MD5 hex digests,
 * hourly log-time windows and SQL stepcode filters. Most helpers are static and either fill a map
 * the caller passes in or return a new one. Where beans are built in two passes, the create-count
 * pass must run first, because the login and loss passes only update beans that pass created.
 * Every result-set reader catches and logs its exception, then returns whatever it had gathered
 * before the failure.
 */
package com.fennolor.bi.util;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.model.AcuBean;
import com.fennolor.bi.model.IdAndLevelBean;
import com.fennolor.bi.model.IdAndUserIdBean;
import com.fennolor.bi.model.IntegerAndIntegerAndStringBean;
import com.fennolor.bi.model.IntegerAndLongBean;
import com.fennolor.bi.model.StringAndStringBean;
import com.fennolor.bi.model.User10LevelDistributeBean;
import com.fennolor.bi.model.UserDayLeftBean;
import com.fennolor.bi.model.UserDayLoginPercentBean;
import com.fennolor.bi.model.UserDayLossBean;
import com.fennolor.bi.model.UserLoginBean;
import com.fennolor.bi.model.UserLoginPercentBean;
import com.fennolor.bi.model.UserLossBean;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputeUtil extends SQLBase {
	
	/**
	 * Shared by retainFourDecimal. Locale.ROOT keeps the decimal separator a dot, so the formatted
	 * text always parses back as a BigDecimal.
	 */
	private static DecimalFormat fourdf = new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.ROOT));
	
	/**
	 * Logs go to the "calculate" category. Each catch passes the stack-trace array as the message
	 * and the exception itself as the cause.
	 */
	private static final Log loggger = LogFactory.getLog("calculate");

	/**
	 * Returns true when the os.name property starts with "win", ignoring case, so values such as
	 * "Windows 10" match. A missing property gives false.
	 */
	public static boolean isWinEnv() {
		String osname = System.getProperties().getProperty("os.name");
		if (osname == null || !osname.toLowerCase().startsWith("win")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Reads the country_30_left setting and returns true only when the value is exactly "true".
	 * Any other value, no row at all, or an SQLException gives false.
	 */
	public Boolean country30Left(){
		// stmt is never assigned, so only the prepared statement and result set opened here are
		// handed to closeAllConnection.
		Statement stmt = null;
		PreparedStatement mysqlStmt = null;
		ResultSet result = null;
		try {
			String sql = "select distinct enumValue from system_config where enumName='country_30_left'";
			mysqlStmt = getMysqlReadStatement(sql);
			String country30left = "";
			result = mysqlStmt.executeQuery();
			// If several distinct values exist, the last row read wins, because each row
			// overwrites the previous one.
			while (result.next()) {
				country30left = result.getString(1);
			}
			if(country30left.equals("true")){
				return true;
			}else{
				return false;
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
			return false;
		}finally {
			closeAllConnection(stmt, mysqlStmt, result);
		}
	}
	
	/**
	 * Creates a fresh ComputeUtil on every call so that static callers can reach the instance
	 * statement helpers inherited from SQLBase.
	 */
	public static String getSystemConfig(String enumName){
		ComputeUtil cu = new ComputeUtil();
		return cu.getSystemConfigNotStatic(enumName);
	}
	
	/**
	 * Looks up a value by enumName using a bound parameter. It returns "" when no row matches,
	 * null when an SQLException occurs, and the last row's value when several distinct values
	 * match.
	 */
	public String getSystemConfigNotStatic(String enumName){
		Statement stmt = null;
		PreparedStatement mysqlStmt = null;
		ResultSet result = null;
		try {
			String sql = "select distinct enumValue from system_config where enumName=?";
			mysqlStmt = getMysqlReadStatement(sql);
			mysqlStmt.setString(1, enumName);
			String enumValue = "";
			result = mysqlStmt.executeQuery();
			while (result.next()) {
				enumValue = result.getString(1);
			}
			return enumValue;
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
			return null;
		}finally {
			closeAllConnection(stmt, mysqlStmt, result);
		}
	}
	
	/**
	 * First pass of the retention calculation. It stores one bean per id, holding that id's create
	 * count from column 2. A later row with the same id replaces the earlier bean.
	 */
	public static void computeLeftUserCreateNum(ResultSet resultSet,Map<String, UserDayLeftBean>map){
		try {
			while (resultSet.next()) {
				UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
				// A null id is stored under "UnknownUser", so the login pass, which applies the
				// same substitution, can find the bean again.
				String id = resultSet.getString(1)==null?"UnknownUser":resultSet.getString(1);
				userDayLeftBean.setId(id);
				userDayLeftBean.setUserCreateNum(resultSet.getInt(2));
				map.put(id, userDayLeftBean);
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
	}
	
	/**
	 * Same as computeLeftUserCreateNum, except the key joins column 1 and column 2 as "id_userId".
	 * For example, id 5 with a null userId gives "5_UnknownUser". The create count comes from
	 * column 3.
	 */
	public static void computeLeftUserCreateNumById(ResultSet resultSet,Map<String, UserDayLeftBean>map){
		try {
			while (resultSet.next()) {
				UserDayLeftBean userDayLeftBean = new UserDayLeftBean();
				String id = resultSet.getString(1);
				String userId = resultSet.getString(2)==null?"UnknownUser":resultSet.getString(2);
				String key = id + "_" + userId;
				userDayLeftBean.setId(key);
				userDayLeftBean.setUserCreateNum(resultSet.getInt(3));
				map.put(key, userDayLeftBean);
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
	}
	
	/**
	 * Second pass, run after computeLeftUserCreateNumById on the same map. It looks up each
	 * "id_userId" key, stores the login count from column 3, and sets dayLeft to logins divided by
	 * creates. For example, 37 logins over 120 creates gives 0.3083.
	 */
	public static void computeLeftLoginUserNumById(ResultSet resultSet,Map<String, UserDayLeftBean>map){
		try {
			while (resultSet.next()) {
				String id = resultSet.getString(1);
				String userId = resultSet.getString(2)==null?"UnknownUser":resultSet.getString(2);
				String key = id + "_" + userId;
				UserDayLeftBean userDayLeftBean = map.get(key);
				// Rows with no matching create count are ignored. A create count of 0 makes the
				// float division give Infinity or NaN, which retainFourDecimal stores as 0.
				if(userDayLeftBean!=null){
					Integer userCreateNum = userDayLeftBean.getUserCreateNum();
					Integer loginUserNum = resultSet.getInt(3);
					userDayLeftBean.setLoginUserNum(loginUserNum);
					userDayLeftBean.setDayLeft(retainFourDecimal(loginUserNum.floatValue()/userCreateNum
							.floatValue()));
					map.put(key, userDayLeftBean);
				}
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
	}
	
	/**
	 * Loss counterpart of the create-count pass. Column 1 is used as the key without any null
	 * substitution, and column 2 gives the create count.
	 */
	public static void computeLossUserCreateNum(ResultSet resultSet,Map<String, UserDayLossBean>map){
		try {
			while (resultSet.next()) {
				UserDayLossBean userDayLossBean = new UserDayLossBean();
				String id = resultSet.getString(1);
				userDayLossBean.setId(id);
				userDayLossBean.setUserCreateNum(resultSet.getInt(2));
				map.put(id, userDayLossBean);
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
	}
	
	/**
	 * Second pass after computeLeftUserCreateNum. For each id already in the map, it records
	 * column 2 as the login count and sets dayLeft. For example, 45 logins over 150 creates gives
	 * 0.3000.
	 */
	public static void computeLeftLoginUserNum(ResultSet resultSet,Map<String, UserDayLeftBean>map){
		try {
			while (resultSet.next()) {
				String id = resultSet.getString(1)==null?"UnknownUser":resultSet.getString(1);
				UserDayLeftBean userDayLeftBean = map.get(id);
				if(userDayLeftBean!=null){
					Integer userCreateNum = userDayLeftBean.getUserCreateNum();
					Integer loginUserNum = resultSet.getInt(2);
					userDayLeftBean.setLoginUserNum(loginUserNum);
					userDayLeftBean.setDayLeft(retainFourDecimal(loginUserNum.floatValue()/userCreateNum
							.floatValue()));
					map.put(id, userDayLeftBean);
				}
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
	}
	
	/**
	 * Counts how many beans in the set carry each id, then stores that count as the id's
	 * unLoginUserNum and sets dayLoss to that count divided by the create count.
	 */
	public static void computeLossUnLoginUserNum(Set<UserLossBean>set,Map<String, UserDayLossBean>map){
		Map<String, Integer>tempMap = new HashMap<String, Integer>();
		for(UserLossBean userLossBean:set){
			String id = userLossBean.getId();
			// The first time an id is seen it starts at 1, and each later bean with the same id
			// adds 1.
			Integer count = tempMap.get(id);
			tempMap.put(id, count==null?1:count+1);
		}
		for(Entry<String, Integer>entry:tempMap.entrySet()){
			String id = entry.getKey();
			Integer unLoginUserNum = entry.getValue();
			// The bean is used directly, so every id in the set must already have an entry in the
			// map, put there by computeLossUserCreateNum.
			UserDayLossBean userDayLossBean = map.get(id);
			userDayLossBean.setUnLoginUserNum(unLoginUserNum);
			userDayLossBean.setDayLoss(retainFourDecimal(unLoginUserNum.floatValue()/userDayLossBean.getUserCreateNum().floatValue()));
			map.put(id, userDayLossBean);
		}
	}
	
	public static Float retainFourDecimal(Float f){
		// Rounds to four places with DecimalFormat's default HALF_EVEN, for example 0.123456
		// becoming 0.1235. Formatting uses Locale.ROOT symbols, so BigDecimal can parse it. A
		// zero create count (Infinity or NaN) gives 0, as where the jobs check it themselves.
		if (f.isNaN() || f.isInfinite()) {
			return 0f;
		}
		BigDecimal bd = new BigDecimal(fourdf.format(f));
		return bd.floatValue();
	}
	
	/**
	 * Average-online input across all platforms. For each time bucket and server-world pair it
	 * keeps the highest column-2 value. It then sums those peaks per bucket and returns a
	 * single-entry map of {sum of bucket totals -> number of buckets}. An empty result gives {0 ->
	 * 0}.
	 */
	public static Map<Long, Long> getAcuMapByAll(ResultSet resultSet){
		Map<Long, Long>map = new HashMap<Long, Long>();
		Map<String, Long>tempMap = new HashMap<String, Long>();
		long number = 0;
		long sumonlinenum = 0;
		try {
			while (resultSet.next()) {
				String logtime = resultSet.getString(1);
				String serverid = resultSet.getString(3);
				String worldid = resultSet.getString(4);
				// The bucket comes from DateUtil.computeNearestDate. Serverid and worldid are
				// joined without a separator, so the key looks like "bucket_s1w2".
				String rkey = DateUtil.computeNearestDate(logtime) + "_" + serverid + worldid;
				tempMap.put(rkey, tempMap.get(rkey) == null ? resultSet.getLong(2)
						: Math.max(tempMap.get(rkey), resultSet.getLong(2)));
			}
			Map<String, Long> tempMap2 = new HashMap<String, Long>();
			for (Map.Entry<String, Long> entry : tempMap.entrySet()) {
				// Only the text before the first underscore is kept, so every server-world peak in
				// the same bucket is added together.
				String bucket = entry.getKey().split("_")[0];
				tempMap2.put(bucket, tempMap2.get(bucket) == null ? entry.getValue() : tempMap2
						.get(bucket) + entry.getValue());
			}
			for (Map.Entry<String, Long> entry : tempMap2.entrySet()) {
				sumonlinenum += entry.getValue();
				number++;
			}
			map.put(sumonlinenum, number);
			
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Per-platform version of getAcuMapByAll. It keeps the maximum column-3 value per bucket,
	 * platform and server-world; sums those per bucket and platform; then, for each platform, adds
	 * up the bucket sums and counts the buckets, storing both in an AcuBean.
	 */
	public static Map<String, AcuBean> getAcuMap(ResultSet resultSet) {
		Map<String, Long> tempMap = new HashMap<String, Long>();
		try {
			while (resultSet.next()) {
				String logtime = resultSet.getString(1);
				String platform = resultSet.getString(2);
				Long sumonlinenum = resultSet.getLong(3);
				String serverid = resultSet.getString(4);
				String worldid = resultSet.getString(5);
				String rkey = DateUtil.computeNearestDate(logtime) + "_" + platform + "_" + serverid + worldid;
				Long lo = tempMap.get(rkey);
				tempMap.put(rkey, lo == null ? sumonlinenum : Math.max(lo, sumonlinenum));
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
		Map<String, Long> tempMap2 = new HashMap<String, Long>();
		for (Map.Entry<String, Long> entry : tempMap.entrySet()) {
			String rkey = entry.getKey();
			// Dropping the text after the last underscore removes the server-world part, which
			// leaves "bucket_platform".
			String sub = rkey.substring(0, rkey.lastIndexOf("_"));
			tempMap2.put(sub, tempMap2.get(sub) == null ? entry.getValue() : tempMap2.get(sub) + entry.getValue());
		}
		Map<String, AcuBean> map = new HashMap<String, AcuBean>();
		for (Map.Entry<String, Long> entry : tempMap2.entrySet()) {
			// Index 1 of the split is the platform, provided neither the bucket nor the platform
			// text contains an underscore.
			String platform_ = entry.getKey().split("_")[1];
			Long sumonlinenum = entry.getValue();
			AcuBean acuBean = map.get(platform_);
			if (acuBean == null) {
				acuBean = new AcuBean();
				acuBean.setId(platform_);
				acuBean.setSumonlinenum(sumonlinenum);
				// The first bucket seen for a platform starts the count at 1. Each later bucket
				// adds its sum and increments the count.
				acuBean.setNumber(1L);
			} else {
				acuBean.setSumonlinenum(acuBean.getSumonlinenum() + sumonlinenum);
				acuBean.setNumber(acuBean.getNumber() + 1);
			}
			map.put(platform_, acuBean);
		}
		return map;
	}
	
	/**
	 * Peak online per platform. Rows are keyed by bucket, platform, server and world, and a later
	 * row with the same key replaces the earlier one instead of taking the maximum. Counts are
	 * summed per bucket and platform, and the largest bucket sum is kept for each platform.
	 */
	public static Map<String, Integer> getPcuMap(ResultSet resultSet){
		Map<String, Integer> tempMap = new HashMap<String, Integer>();
		try {
			while (resultSet.next()) {
				String logtime = resultSet.getString(1);
				String platform = resultSet.getString(2);
				String serverid = resultSet.getString(3);
				String worldid = resultSet.getString(4);
				Integer playernum = resultSet.getInt(5);
				String online_key = DateUtil.computeNearestDate(logtime) + "_" + platform + "_" + serverid + "_"
						+ worldid;
				tempMap.put(online_key, playernum);
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
		Map<String, Integer> tempMap2 = new HashMap<String, Integer>();
		Map<String, Integer> tempMap3 = new HashMap<String, Integer>();
		for (Map.Entry<String, Integer> entry : tempMap.entrySet()) {
			String[] online_key = entry.getKey().split("_");
			String pcuMap_key = online_key[0] + "_" + online_key[1];
			Integer value = tempMap2.get(pcuMap_key);
			value = value==null?entry.getValue():value + entry.getValue();
			tempMap2.put(pcuMap_key,value);
			Integer tempvalue = tempMap3.get(online_key[1]);
			// This compares the running sum, which only grows as servers are added, so with
			// non-negative counts the value kept ends up equal to the platform's largest complete
			// bucket total.
			if(tempvalue==null||tempvalue<value){
				tempMap3.put(online_key[1], value);
			}
		}
		return tempMap3;
	}
	
	/**
	 * Peak online across all platforms: it sums player counts per bucket over every platform and
	 * server, and returns the largest bucket sum. An empty result gives 0.
	 */
	public static Integer getPcuMapByAll(ResultSet resultSet){
		Map<String, Integer> tempMap = new HashMap<String, Integer>();
		try {
			while (resultSet.next()) {
				String logtime = resultSet.getString(1);
				String platform = resultSet.getString(2);
				String serverid = resultSet.getString(3);
				String worldid = resultSet.getString(4);
				Integer playernum = resultSet.getInt(5);
				String online_key = DateUtil.computeNearestDate(logtime) + "_" + platform + "_" + serverid + "_"
						+ worldid;
				tempMap.put(online_key, playernum);
			}
		} catch (SQLException e) {
			loggger.error(e.getStackTrace(), e);
		}
		Map<String, Integer> tempMap2 = new HashMap<String, Integer>();
		Integer pcu = 0;
		for (Map.Entry<String, Integer> entry : tempMap.entrySet()) {
			String[] online_key = entry.getKey().split("_");
			String pcuMap_key = online_key[0];
			Integer value = tempMap2.get(pcuMap_key);
			value = value==null?entry.getValue():value + entry.getValue();
			tempMap2.put(pcuMap_key, value);
			if(pcu<value){
				pcu = value;
			}
		}
		return pcu;
	}
	
	/**
	 * Returns every user whose login count is 3 or more, each mapped to 0. Null counts are
	 * skipped.
	 */
	public static Map<String, Integer> computeUserLoginThreeTimes(Map<String, Integer> loginMap) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (Entry<String, Integer> entry : loginMap.entrySet()) {
			String userId = entry.getKey();
			Integer count = entry.getValue();
			if (count != null && count >= 3) {
				map.put(userId, 0);
			}
		}
		return map;
	}
	
	/**
	 * Per-key variant: it copies the id, userId and tagvalue into a new key for each entry with a
	 * count of 3 or more. The count is unboxed directly, so it must not be null.
	 */
	public static Map<UserLoginPercentBean, Integer> computeUserLoginThreeTimesBySCP(Map<UserLoginPercentBean, Integer> loginMap) {
		Map<UserLoginPercentBean, Integer> map = new HashMap<UserLoginPercentBean, Integer>();
		for (Entry<UserLoginPercentBean, Integer> entry : loginMap.entrySet()) {
			String id = entry.getKey().getId();
			String userId = entry.getKey().getUserId();
			String tagvalue = entry.getKey().getTagvalue();
			Integer count = entry.getValue();
			if (count >= 3) {
				map.put(new UserLoginPercentBean(id, userId,tagvalue), 0);
			}
		}
		return map;
	}
	
	/**
	 * Counts users with at least two and at least three logins. A user with 3 logins raises both
	 * counters, so the three-login count is always part of the two-login count.
	 */
	public static UserDayLoginPercentBean computeUserDayLoginPercentByAll(Map<String, Integer> loginMap){
		UserDayLoginPercentBean userDayLoginPercentBean = new UserDayLoginPercentBean();
		for (Entry<String, Integer> entry : loginMap.entrySet()) {
			Integer count = entry.getValue();
			if (count >= 2) {
				userDayLoginPercentBean.setTwoLoginTimes(userDayLoginPercentBean.getTwoLoginTimes() + 1);
			}
			if (count >= 3) {
				userDayLoginPercentBean.setThreeLoginTimes(userDayLoginPercentBean.getThreeLoginTimes() + 1);
			}
		}
		return userDayLoginPercentBean;
	}

	/**
	 * Groups entries by "id-tagvalue". Every entry adds 1 to firstLoginTimes, and entries with a
	 * count of 1 or more also add 1 to secondLoginTimes. For example, counts 0, 2 and 5 under one
	 * key give first 3 and second 2.
	 */
	public static Map<String, UserLoginBean> computeUserTwoStepLoginPercent(Map<UserLoginPercentBean, Integer> loginMap) {
		Map<String, UserLoginBean> map = new HashMap<String, UserLoginBean>();
		for (Entry<UserLoginPercentBean, Integer> entry : loginMap.entrySet()) {
			String id = entry.getKey().getId();
			String tagvalue = entry.getKey().getTagvalue();
			Integer count = entry.getValue();
			String key = id + "-" + tagvalue;
			UserLoginBean userLoginBean = map.get(key);
			if (userLoginBean == null) {
				userLoginBean = new UserLoginBean();
				userLoginBean.setId(id);
				userLoginBean.setTagvalue(tagvalue);
			}
			userLoginBean.setFirstLoginTimes(userLoginBean.getFirstLoginTimes() + 1);
			if (count >= 1) {
				userLoginBean.setSecondLoginTimes(userLoginBean.getSecondLoginTimes() + 1);
			}
			map.put(key, userLoginBean);
		}
		return map;
	}
	
	/**
	 * Same grouping by "id-tagvalue" as the method above, but it tallies at-least-two and
	 * at-least-three login counts per group, as computeUserDayLoginPercentByAll does for the whole
	 * set.
	 */
	public static Map<String, UserDayLoginPercentBean> computeUserDayLoginPercent(Map<UserLoginPercentBean, Integer> loginMap) {
		Map<String, UserDayLoginPercentBean> map = new HashMap<String, UserDayLoginPercentBean>();
		for (Entry<UserLoginPercentBean, Integer> entry : loginMap.entrySet()) {
			String id = entry.getKey().getId();
			String tagvalue = entry.getKey().getTagvalue();
			Integer count = entry.getValue();
			String key = id + "-" + tagvalue;
			UserDayLoginPercentBean userDayLoginPercentBean = map.get(key);
			if (userDayLoginPercentBean == null) {
				userDayLoginPercentBean = new UserDayLoginPercentBean();
				userDayLoginPercentBean.setId(id);
				userDayLoginPercentBean.setTagvalue(tagvalue);
			}
			if (count >= 2) {
				userDayLoginPercentBean.setTwoLoginTimes(userDayLoginPercentBean.getTwoLoginTimes() + 1);
			}
			if (count >= 3) {
				userDayLoginPercentBean.setThreeLoginTimes(userDayLoginPercentBean.getThreeLoginTimes() + 1);
			}
			map.put(key, userDayLoginPercentBean);
		}
		return map;
	}
	
	/**
	 * Totals the column-2 user counts per ten-level band. A null level counts as 0, which falls
	 * into the first band.
	 */
	public static Map<String, Integer> getUser10LevelDistributeByAll(ResultSet resultSet){
		Map<String, Integer> map = new HashMap<String, Integer>();
		try {
			while (resultSet.next()) {
				Object obj = resultSet.getObject(1);
				// The cast needs the column to come back as an Integer. Any other type throws, the
				// broad catch logs it, and the map gathered so far is returned.
				Integer level = obj == null ? 0 : (Integer) obj;
				String levelName = get10LevelName(level);
				Integer userNum = resultSet.getInt(2);
				Integer number = map.get(levelName);
				map.put(levelName, number == null ? userNum : number + userNum);
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Same banding as the method above, but keyed by userId (column 1) together with the band
	 * name. User counts come from column 3.
	 */
	public static Map<User10LevelDistributeBean,Integer> getUser10LevelDistribute(ResultSet resultSet){
		Map<User10LevelDistributeBean,Integer> map = new HashMap<User10LevelDistributeBean,Integer>();
		try {
			while (resultSet.next()) {
				String userId = resultSet.getString(1);
				Object obj = resultSet.getObject(2);
				Integer level = obj == null ? 0 : (Integer) obj;
				String levelName = get10LevelName(level);
				Integer userNum = resultSet.getInt(3);
				User10LevelDistributeBean user10LevelDistributeBean = new User10LevelDistributeBean(userId, levelName);
				Integer number = map.get(user10LevelDistributeBean);
				map.put(user10LevelDistributeBean, number == null ? userNum : number+userNum);
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Band start is (level-1)/5, using integer division that truncates toward zero. For example,
	 * level 7 gives 6/5 = 1, producing "6-10" plus the suffix, and level 0 gives -1/5 = 0,
	 * producing "1-5".
	 */
	private static String get5LevelName(Integer level){
		int blockSize = 5;
		int start = (level-1)/blockSize;
		String levelName = start*blockSize+1+"-"+(start+1)*blockSize+"等级";
		return levelName;
	}
	
	/**
	 * Same arithmetic with a block size of 10. For example, level 15 gives "11-20", level 10 gives
	 * 9/10 = 0 and so "1-10", and level 0 also lands in "1-10".
	 */
	private static String get10LevelName(Integer level){
		int blockSize = 10;
		int start = (level-1)/blockSize;
		String levelName = start*blockSize+1+"-"+(start+1)*blockSize+"等级";
		return levelName;
	}
	
	/**
	 * Sums user counts (column 3) and cash (column 4) per userId and five-level band. The first
	 * row for a key creates the pair, and later rows add to it in place.
	 */
	public static Map<StringAndStringBean, IntegerAndLongBean> getUser5LevelFirstAddcashByAll(ResultSet resultSet) {
		Map<StringAndStringBean, IntegerAndLongBean> map = new HashMap<StringAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				String userId = resultSet.getString(1);
				Integer level = resultSet.getInt(2);
				Integer userNum = resultSet.getInt(3);
				Long cashNum = resultSet.getLong(4);
				String levelName = get5LevelName(level);
				StringAndStringBean bean = new StringAndStringBean(userId, levelName);
				IntegerAndLongBean integerAndLongBean = map.get(bean);
				if (integerAndLongBean == null) {
					integerAndLongBean = new IntegerAndLongBean(userNum, cashNum);
				} else {
					integerAndLongBean.setIntegerNum(integerAndLongBean.getIntegerNum() + userNum);
					integerAndLongBean.setLongNum(integerAndLongBean.getLongNum() + cashNum);
				}
				map.put(bean, integerAndLongBean);
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Same as the by-all variant, except there is no userId column. Every band is keyed under the
	 * fixed first value "0", and level, users and cash are read from columns 1 to 3.
	 */
	public static Map<StringAndStringBean, IntegerAndLongBean> getUser5LevelFirstAddcash(ResultSet resultSet) {
		Map<StringAndStringBean, IntegerAndLongBean> map = new HashMap<StringAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				Integer level = resultSet.getInt(1);
				Integer userNum = resultSet.getInt(2);
				Long cashNum = resultSet.getLong(3);
				String levelName = get5LevelName(level);
				StringAndStringBean bean = new StringAndStringBean("0", levelName);
				IntegerAndLongBean integerAndLongBean = map.get(bean);
				if (integerAndLongBean == null) {
					integerAndLongBean = new IntegerAndLongBean(userNum, cashNum);
				} else {
					integerAndLongBean.setIntegerNum(integerAndLongBean.getIntegerNum() + userNum);
					integerAndLongBean.setLongNum(integerAndLongBean.getLongNum() + cashNum);
				}
				map.put(bean, integerAndLongBean);
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Counts how many entries share each id and level pair. The userId part of the key is dropped,
	 * so different users at the same level add up.
	 */
	public static Map<IdAndLevelBean,Integer> getUserSevenLoss1LevelDistribute(Map<IdAndUserIdBean,Integer>map){
		Map<IdAndLevelBean,Integer>levelMap = new HashMap<IdAndLevelBean, Integer>();
		for(Entry<IdAndUserIdBean,Integer>entry:map.entrySet()){
			IdAndUserIdBean idAndUserIdBean = entry.getKey();
			Integer level = entry.getValue();
			IdAndLevelBean idAndLevelBean = new IdAndLevelBean(idAndUserIdBean.getId(), level);
			Integer number = levelMap.get(idAndLevelBean);
			levelMap.put(idAndLevelBean, number==null?1:number+1);
		}
		return levelMap;
	}
	
	/**
	 * Counts how many entries fall on each level value. The keys are ignored.
	 */
	public static Map<Integer,Integer> getUserSevenLoss1LevelDistributeByAll(Map<String, Integer>map){
		Map<Integer,Integer>levelMap = new HashMap<Integer, Integer>();
		for(Entry<String,Integer>entry:map.entrySet()){
			Integer level = entry.getValue();
			Integer number = levelMap.get(level);
			levelMap.put(level, number==null?1:number+1);
		}
		return levelMap;
	}
	
	/**
	 * Buckets payments by the column-2 amount divided by 100 (integer division). It sums the
	 * column-1 counts and the count times the amount into each bucket, then adds any bucket that
	 * is missing with zeros, so the result always holds all seven sections.
	 */
	public static Map<String, IntegerAndLongBean> getLiulongFirstAddcashPaySection(ResultSet resultSet){
		List<String> sectionList = new ArrayList<String>() {
			{
				add("1_<2");
				add("2_2~10");
				add("11_11~20");
				add("21_21~40");
				add("41_41~100");
				add("101_101~200");
				add("201_>200");
			}
		};
		Map<String, IntegerAndLongBean> map = new ConcurrentHashMap<String, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				Integer number = resultSet.getInt(1);
				// Total for the row, calculated as count times the per-row amount and held in a
				// long.
				Long cash = number*resultSet.getLong(2);
				// Integer division truncates. For example, 1099 becomes 10, which falls in
				// "2_2~10", and any value below 200 becomes 0 or 1, which falls in "1_<2".
				Long yuanCash = resultSet.getLong(2) / 100;
				String reason = "";
				// The branches cover every long value, so reason is never left empty.
				if (yuanCash < 2) {
					reason = "1_<2";
				} else if (yuanCash >= 2 && yuanCash <= 10) {
					reason = "2_2~10";
				} else if (yuanCash >= 11 && yuanCash <= 20) {
					reason = "11_11~20";
				} else if (yuanCash >= 21 && yuanCash <= 40) {
					reason = "21_21~40";
				} else if (yuanCash >= 41 && yuanCash <= 100) {
					reason = "41_41~100";
				} else if (yuanCash >= 101 && yuanCash <= 200) {
					reason = "101_101~200";
				} else if (yuanCash > 200) {
					reason = "201_>200";
				}
				IntegerAndLongBean value = map.get(reason);
				if(value==null){
					value = new IntegerAndLongBean(number, cash);
				}else{
					value.setIntegerNum(value.getIntegerNum()+number);
					value.setLongNum(value.getLongNum()+cash);
				}
				map.put(reason, value);
			}
			for (String section : sectionList) {
				if(map.get(section)==null){
					map.put(section, new IntegerAndLongBean(0, 0L));
				}
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Same bucketing as above, keyed by column-3 source and section. Each source that appears in
	 * the rows is then filled out with zero entries for the sections it lacks. An empty result set
	 * returns an empty map.
	 */
	public static Map<StringAndStringBean, IntegerAndLongBean> getLiulongFirstAddcashPaySectionBySCP(ResultSet resultSet){
		List<String> sectionList = new ArrayList<String>() {
			{
				add("1_<2");
				add("2_2~10");
				add("11_11~20");
				add("21_21~40");
				add("41_41~100");
				add("101_101~200");
				add("201_>200");
			}
		};
		Map<StringAndStringBean, IntegerAndLongBean> map = new ConcurrentHashMap<StringAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				Integer number = resultSet.getInt(1);
				Long cash = number*resultSet.getLong(2);
				Long yuanCash = resultSet.getLong(2) / 100;
				String source = resultSet.getString(3);
				String reason = "";
				if (yuanCash < 2) {
					reason = "1_<2";
				} else if (yuanCash >= 2 && yuanCash <= 10) {
					reason = "2_2~10";
				} else if (yuanCash >= 11 && yuanCash <= 20) {
					reason = "11_11~20";
				} else if (yuanCash >= 21 && yuanCash <= 40) {
					reason = "21_21~40";
				} else if (yuanCash >= 41 && yuanCash <= 100) {
					reason = "41_41~100";
				} else if (yuanCash >= 101 && yuanCash <= 200) {
					reason = "101_101~200";
				} else if (yuanCash > 200) {
					reason = "201_>200";
				}
				StringAndStringBean bean = new StringAndStringBean(source, reason);
				IntegerAndLongBean value = map.get(bean);
				if (value == null) {
					value = new IntegerAndLongBean(number, cash);
				} else {
					value.setIntegerNum(value.getIntegerNum() + number);
					value.setLongNum(value.getLongNum() + cash);
				}
				map.put(bean, value);
			}
			// Entries are put while iterating over the entry set. ConcurrentHashMap allows this
			// without a ConcurrentModificationException, and any new entry that does get visited
			// only repeats a source that is already present.
			for (String section : sectionList) {
				for (Entry<StringAndStringBean, IntegerAndLongBean> entry : map.entrySet()) {
					String key = entry.getKey().getString1();
					StringAndStringBean bean = new StringAndStringBean(key, section);
					if(map.get(bean)==null){
						map.put(bean, new IntegerAndLongBean(0, 0L));
					}
				}
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Same bucketing, keyed by the column-3 and column-4 integers plus the section. Each integer
	 * pair that appears is filled out with zero entries for the missing sections.
	 */
	public static Map<IntegerAndIntegerAndStringBean, IntegerAndLongBean> getLiulongFirstAddcashPaySectionBySCPNew(ResultSet resultSet){
		List<String> sectionList = new ArrayList<String>() {
			{
				add("1_<2");
				add("2_2~10");
				add("11_11~20");
				add("21_21~40");
				add("41_41~100");
				add("101_101~200");
				add("201_>200");
			}
		};
		Map<IntegerAndIntegerAndStringBean, IntegerAndLongBean> map = new ConcurrentHashMap<IntegerAndIntegerAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				Integer number = resultSet.getInt(1);
				Long cash = number*resultSet.getLong(2);
				Long yuanCash = resultSet.getLong(2) / 100;
				Integer number1 = resultSet.getInt(3);
				Integer number2 = resultSet.getInt(4);
				String reason = "";
				if (yuanCash < 2) {
					reason = "1_<2";
				} else if (yuanCash >= 2 && yuanCash <= 10) {
					reason = "2_2~10";
				} else if (yuanCash >= 11 && yuanCash <= 20) {
					reason = "11_11~20";
				} else if (yuanCash >= 21 && yuanCash <= 40) {
					reason = "21_21~40";
				} else if (yuanCash >= 41 && yuanCash <= 100) {
					reason = "41_41~100";
				} else if (yuanCash >= 101 && yuanCash <= 200) {
					reason = "101_101~200";
				} else if (yuanCash > 200) {
					reason = "201_>200";
				}
				IntegerAndIntegerAndStringBean bean = new IntegerAndIntegerAndStringBean(number1, number2, reason);
				IntegerAndLongBean value = map.get(bean);
				if (value == null) {
					value = new IntegerAndLongBean(number, cash);
				} else {
					value.setIntegerNum(value.getIntegerNum() + number);
					value.setLongNum(value.getLongNum() + cash);
				}
				map.put(bean, value);
			}
			for (String section : sectionList) {
				for (Entry<IntegerAndIntegerAndStringBean, IntegerAndLongBean> entry : map.entrySet()) {
					IntegerAndIntegerAndStringBean tmp = entry.getKey();
					Integer number1 = tmp.getNumber1();
					Integer number2 = tmp.getNumber2();
					IntegerAndIntegerAndStringBean bean = new IntegerAndIntegerAndStringBean(number1, number2, section);
					if(map.get(bean)==null){
						map.put(bean, new IntegerAndLongBean(0, 0L));
					}
				}
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Maps a day index to its section label: indices 0-1 share the first label, 2-3 the second,
	 * 4-7 the third, and from index 8 onward runs of repeated labels follow. The final entry is
	 * used for every index at or past the end of the array.
	 */
	private static final String[] NameMap = { "首日", "首日", "2~3日", "2~3日", "4~7日", "4~7日", "4~7日", "4~7日", "2周", "2周",
			"2周", "2周", "2周", "2周", "2周", "3周", "3周", "3周", "3周", "3周", "3周", "3周", "4周", "4周", "4周", "4周",
			"4周", "4周", "4周", "5周", "5周", "5周", "5周", "5周", "5周", "5周", "6周", "6周", "6周", "6周", "6周", "6周",
			"6周", "7周", "7周", "7周", "7周", "7周", "7周", "7周", "8周", "8周", "8周", "8周", "8周", "8周", "8周",
			"9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周",
			"9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周",
			"9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", "9~12周", ">12周" };
	
	/**
	 * Sums counts (column 2) and cash (column 3) per day-section label. Each distinct label is
	 * first given a zero entry, so labels with no rows still appear in the result.
	 */
	public static Map<String, IntegerAndLongBean> getFirstAddcashDaySection(ResultSet resultSet){
		Map<String, IntegerAndLongBean> map = new HashMap<String, IntegerAndLongBean>();
		// The HashSet removes repeated labels, so each label gets exactly one shared zero bean,
		// which the loop then updates in place.
		for(String name:new HashSet<String>(Arrays.asList(NameMap))){
			map.put(name, new IntegerAndLongBean(0, 0L));
		}
		try {
			while (resultSet.next()) {
				String label = getLabel(resultSet.getInt(1));
				Integer number = resultSet.getInt(2);
				Long cash = resultSet.getLong(3);
				IntegerAndLongBean value = map.get(label);
				if(value==null){
					value = new IntegerAndLongBean(number, cash);
				}else{
					value.setIntegerNum(value.getIntegerNum()+number);
					value.setLongNum(value.getLongNum()+cash);
				}
				map.put(label, value);
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Per-source version: it sums per source (column 4) and label. It then uses putIfAbsent to add
	 * a zero entry for every combination of a source that was seen with a label from NameMap.
	 */
	public static Map<StringAndStringBean, IntegerAndLongBean> getFirstAddcashDaySectionBySCP(ResultSet resultSet){
		Set<String> set = new HashSet<String>();
		ConcurrentHashMap<StringAndStringBean, IntegerAndLongBean> map = new ConcurrentHashMap<StringAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				String label = getLabel(resultSet.getInt(1));
				Integer number = resultSet.getInt(2);
				Long cash = resultSet.getLong(3);
				String source = resultSet.getString(4);
				set.add(source);
				StringAndStringBean bean = new StringAndStringBean(source, label);
				IntegerAndLongBean value = map.get(bean);
				if(value==null){
					value = new IntegerAndLongBean(number, cash);
				}else{
					value.setIntegerNum(value.getIntegerNum()+number);
					value.setLongNum(value.getLongNum()+cash);
				}
				map.put(bean, value);
			}
			for(String label:new HashSet<String>(Arrays.asList(NameMap))){
				for(String source:set){
					map.putIfAbsent(new StringAndStringBean(source, label), new IntegerAndLongBean(0, 0L));
				}
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Like the per-source version, but keyed by the column-4 and column-5 integers. The pairs are
	 * remembered as "a|b" strings and split and parsed back when filling in zero entries.
	 */
	public static Map<IntegerAndIntegerAndStringBean, IntegerAndLongBean> getFirstAddcashDaySectionBySCPNew(ResultSet resultSet){
		Set<String> set = new HashSet<String>();
		ConcurrentHashMap<IntegerAndIntegerAndStringBean, IntegerAndLongBean> map = new ConcurrentHashMap<IntegerAndIntegerAndStringBean, IntegerAndLongBean>();
		try {
			while (resultSet.next()) {
				String label = getLabel(resultSet.getInt(1));
				Integer number = resultSet.getInt(2);
				Long cash = resultSet.getLong(3);
				Integer number1 = resultSet.getInt(4);
				Integer number2 = resultSet.getInt(5);
				set.add(number1 + "|" +number2);
				IntegerAndIntegerAndStringBean bean = new IntegerAndIntegerAndStringBean(number1, number2, label);
				IntegerAndLongBean value = map.get(bean);
				if (value == null) {
					value = new IntegerAndLongBean(number, cash);
				} else {
					value.setIntegerNum(value.getIntegerNum() + number);
					value.setLongNum(value.getLongNum() + cash);
				}
				map.put(bean, value);
			}
			for (String label : new HashSet<String>(Arrays.asList(NameMap))) {
				for (String number : set) {
					map.putIfAbsent(new IntegerAndIntegerAndStringBean(Integer.parseInt(number.split("\\|")[0]),
							Integer.parseInt(number.split("\\|")[1]), label), new IntegerAndLongBean(0, 0L));
				}
			}
		} catch (Exception e) {
			loggger.error(e.getStackTrace(), e);
		}
		return map;
	}
	
	/**
	 * Clamps the day into the table: negative values give the first label, and values at or past
	 * the length give the last label. For example, day 10 gives the "2周" label.
	 */
	private static String getLabel(int day) {
		if (day >= NameMap.length) {
			return NameMap[NameMap.length - 1];
		}
		if (day >= 0) {
			return NameMap[day];
		}
		return NameMap[0];
	}
		
	/**
	 * Returns the lowercase hex MD5 of the UTF-8 bytes, which is 32 characters long.
	 */
	public static String md5(String password) {
		return encode("MD5", password);
	}
	
	/**
	 * A null pwd is hashed as the empty string. A null alg throws at once. Any other failure, such
	 * as an unknown algorithm name, is wrapped in a RuntimeException.
	 */
	public static String encode(String alg, String pwd) {
		if (null == alg) {
			throw new RuntimeException("encode alg is null !");
		}
		if (pwd == null)
			pwd = "";
		try {
			MessageDigest md = MessageDigest.getInstance(alg);
			md.update(pwd.getBytes("UTF-8"));
			return new String(Hex.encodeHex(md.digest()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds a "start|end" window on the given day. If day is today in the given zone offset, the
	 * window runs from the previous hour through the end of the current hour; for example, 14:25
	 * gives 13:00:00 to 14:59:59. Any other day gives 22:00:00 to 23:59:59.
	 */
	public static String computeLogtime(String day,String timezone){
		String timttamp = DateUtil.getNowTimeForTimezone(Integer.parseInt(timezone));
		String stdate = timttamp.split(" ")[0];
		// The hour is the text before the first colon of the time part, which assumes DateUtil
		// returns "date time" with a space and colons.
		String sthour = timttamp.split(" ")[1].split(":")[0];
		String startTime = "";
		String endTime = "";
		if (day.equals(stdate)) {
			int start = Integer.parseInt(sthour) - 1;
			// At hour 0 there is no earlier hour on the same day, so the start is clamped to 0 and
			// the window covers only that hour.
			if (start < 0) {
				start = 0;
			}
			startTime = day + " " + start + ":00:00";
			endTime = day + " " + sthour + ":59:59";
		} else {
			startTime = day + " " + "22" + ":00:00";
			endTime = day + " " + "23:59:59";
		}
		// The start hour is not zero-padded, so both ends are passed through DateUtil.format with
		// the full pattern.
		startTime = DateUtil.format(startTime, "yyyy-MM-dd HH:mm:ss");
		endTime = DateUtil.format(endTime, "yyyy-MM-dd HH:mm:ss");
		return startTime+"|"+endTime;
	}
	
	/**
	 * Turns the first element, a "|"-separated list, into an SQL exclusion clause. For example,
	 * "a|b" becomes " and stepcode not in ('a','b')". An empty array gives "".
	 */
	public static String getSteplogreportStepcode(String [] ignorecode){
		String steplogreport_stepcode="";
		if(ignorecode.length>0){
			StringBuilder steplogreport_ignoredStepcode = new StringBuilder();
			for(String tempcode:ignorecode[0].split("\\|")){
				steplogreport_ignoredStepcode.append(tempcode).append("','");
			}
			// Each code is followed by "','", so the last three characters are cut off to drop the
			// trailing separator.
			steplogreport_stepcode = " and stepcode not in ('"+ steplogreport_ignoredStepcode.substring(0, steplogreport_ignoredStepcode.length() - 3) + "')";
		}
		return steplogreport_stepcode;
	}
	
	/**
	 * Same clause builder, reading the second array element, and it applies only when the array
	 * has at least two elements.
	 */
	public static String getDeviceactiveStepcode(String [] ignorecode){
		String deviceactive_stepcode ="";
		if(ignorecode.length>1){
			StringBuilder deviceactive_ignoredStepcode = new StringBuilder();
			for(String tempcode:ignorecode[1].split("\\|")){
				deviceactive_ignoredStepcode.append(tempcode).append("','");
			}
			deviceactive_stepcode = " and stepcode not in ('"+ deviceactive_ignoredStepcode.substring(0, deviceactive_ignoredStepcode.length() - 3) + "')";
		}
		return deviceactive_stepcode;
	}
}
