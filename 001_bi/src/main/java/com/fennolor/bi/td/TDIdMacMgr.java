/*
 * Maps a game's device id (tdid) to a MAC address, keeping the first MAC recorded. Lookups check a
 * local Guava cache first, then Redis, and copy a Redis hit into the local cache. The cache holds
 * up to 51200 entries, each dropped two hours after it was written. The singleton is not a Spring
 * bean, so onRefresh must fetch the Redis template before any set or get call.
 */
package com.fennolor.bi.td;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.fennolor.bi.redis.RedisClientTemplate;
import com.fennolor.bi.util.Utils;
import com.fennolor.bi.util.spring.SpringAppCallback;
import com.fennolor.bi.util.spring.SpringContextUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//手游 td机器id mac对应关系
public class TDIdMacMgr implements SpringAppCallback {
	private final static Logger log = LoggerFactory.getLogger(TDIdMacMgr.class);
	
	private static TDIdMacMgr instance = new TDIdMacMgr();
	public static TDIdMacMgr instance() {
		return instance;
	}
	
	// key: gameId, tdid value: mac
	private Cache<String, String> deviceCache = CacheBuilder.newBuilder().
					initialCapacity(10240).maximumSize(10240L * 5).
					concurrencyLevel(512).expireAfterWrite(2, TimeUnit.HOURS).
					build();
	
	private RedisClientTemplate redisClientTemplate;
	
	private TDIdMacMgr() {
		log.info("construct TDIdMacMgr success! deviceCache initialCapacity=" + 10240 + ", maximumSize=" + (10240*5) + ", concurrencyLevel=5, expireAfterWrite=2hour");
	}
	
	/**
	 * E.g. game 7 and tdid abc give _7_abc; the same string is used as the Redis key, with no
	 * further prefix.
	 */
	private String makeKey(String gameId, String tdid) {
		return  "_" + gameId + "_" + tdid;
	}
	
	/**缓存不存在即按参数缓存
	 * */
	public void setTdIdMac(int gameId, String line) {
		// Parses a '|'-separated record that needs at least 13 fields: zero-based field 12 is the
		// tdid and field 11 the MAC. E.g. a line whose twelfth and thirteenth fields are m and t
		// stores MAC m for tdid t, and an empty MAC is rejected by the overload.
		if(null == line) {
			log.error("TDDeviceIdMgr setTdIdMac line is empty!");
			return ;
		}
		
		List<String> fields = Utils.splitString(line, '|');
		if(null == fields || fields.size() < 13) {
			log.error("TDDeviceIdMgr setTdIdMac info is not enough!");
			return ;
		}
		
		// tdid
		String tdid = fields.get(12);
		if(null == tdid || tdid.trim().isEmpty()) {
			log.error("TDDeviceIdMgr setTdIdMac tdId is empty!");
			return ;
		}
		
		String mac = fields.get(11);
		setTdIdMac(String.valueOf(gameId), tdid, mac);
	}
	
	/**缓存不存在即按参数缓存
	 * */
	public void setTdIdMac(String gameId, String tdid, String mac) {
		if(StringUtils.isEmpty(gameId) || StringUtils.isEmpty(tdid) || StringUtils.isEmpty(mac)) {
			log.error("TDDeviceIdMgr setTdIdMac param error!");
			return ;
		}
		
		// Keeps the first MAC seen. A locally cached entry ends the call, and a Redis value is
		// cached as is even if it differs from mac. Only when Redis has none is mac written with
		// SETNX and cached.
		String key = makeKey(gameId, tdid);
		String mapCur = deviceCache.getIfPresent(key);
		
		if(null != mapCur) {
			return ;
		}
		
		String redCur = redisClientTemplate.getRedisKey(key);
		if(null == redCur) {
			redisClientTemplate.setRedisKey(key, mac, false);
			deviceCache.put(key, mac);
		}else {
			deviceCache.put(key, redCur);
		}
		
		return ;
	}
	
	/**查询mac
	 * */
	public String getTdIdMac(String gameId, String tdid) {
		// Returns null for empty arguments or when neither the local cache nor Redis holds the
		// key. A Redis hit is copied locally, so later calls skip Redis until the entry expires.
		if(StringUtils.isEmpty(gameId) || StringUtils.isEmpty(tdid)) {
			log.error("TDDeviceIdMgr getMacByTdId param error!");
			return null;
		}
		
		String key = makeKey(gameId, tdid);
		String cur = deviceCache.getIfPresent(key);
		if(null != cur) {
			return cur;
		}
		
		cur = redisClientTemplate.getRedisKey(key);
		if(null != cur) {
			deviceCache.put(key, cur);
		}
		
		return cur;
	}

	@Override
	public void onRefresh() {
		// Fetches the template bean by name; each context refresh replaces the reference.
		redisClientTemplate = (RedisClientTemplate) SpringContextUtil.getBean("redisClientTemplate");
	}

	@Override
	public void onStop() {
		
	}

}
