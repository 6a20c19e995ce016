/*
 * Wraps Redis reads and writes for the application. Each Redis call borrows one client from the
 * injected JedisDataSource and releases it in a finally block, so the connection goes back even
 * when the command fails. The single-command helpers catch and log errors, while the map-caching
 * methods let exceptions reach the caller. A cached map is stored as a Redis hash of JSON values.
 * It can be paired with a list that records field order, which getAllCacheMap uses to rebuild the
 * map in that order.
 */
package com.fennolor.bi.redis;

import com.fennolor.bi.util.JsonUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

@Service(value = "redisClientTemplate")
public class RedisClientTemplate {
	private static final Logger log = LoggerFactory.getLogger(RedisClientTemplate.class);
	/**
	 * Key prefixes per kind of cached value; the map methods below build their hash and order-list
	 * keys from Map's prefix.
	 */
	private enum Resource {
		Object("cacheservice:object"),
		List("cacheservice:list"),
		Set("cacheservice:set"),
		Map("cacheservice:map");
		
		String sign;
		private Resource(String sign) {
			this.sign = sign;
		}
	}
	
	/**
	 * Suffix appended to a map's key to name the list that keeps its field order.
	 */
	protected static String linkedSign = "linked";
	private static final String MODULE_KEY = "adv_";
	public static final String DEFAULT_ERROR = "redis error";
	
	@Autowired
	private JedisDataSource redisDataSource;
	
	/**
	 * Picks one random member of the set at key adv_<gameId>_<mediaId>_<pageId>; e.g. game 7,
	 * media 3, page 1 reads set adv_7_3_1. Returns -99 when the set is missing or the drawn member
	 * is empty, and null when no client could be obtained or the command threw.
	 */
	public String getGameLinkModule(String gameId, String mediaId, String pageId){
		String res = null;
		Jedis jedis = redisDataSource.getRedisClient();
		if (jedis == null) {
			return res;
		}
		try {	
			String key = MODULE_KEY + gameId + "_" + mediaId + "_" + pageId;
			String val =  jedis.srandmember(key);
			
			if(val == null || "".equals(val)) {
				return "-99";
			}
			return val;
		} catch (Exception e) {
			log.error("getGameLinkModule error", e);
		} finally {
			redisDataSource.returnResource(jedis);
		}
		return res;
	}
		
	/**
	 * With force the value is overwritten via SET; otherwise SETNX leaves an existing value in
	 * place. The SETNX result is not inspected, so true means only that the command ran without an
	 * exception, not that the value was stored.
	 */
	public boolean setRedisKey(String key, String val, boolean force ){
		if (null == key || null == val){
			log.error("setRedisKey error key or val is empty !" );
			return false;
		}
		
		Jedis jedis = redisDataSource.getRedisClient();
		if (jedis == null) {
			log.error("setRedisKey jedis is null !" );
			return false;
		}
		
		try {	
			if (force) {
				jedis.set(key, val);
			}else {
				jedis.setnx(key, val);
			}
			
			return true;
		} catch (Exception e) {
			log.error("setRedisKey error", e);
			return false;
		} finally {
			redisDataSource.returnResource(jedis);
		}
	}
	
	/**
	 * Stores the value only if the key is absent (NX) and gives it an expiry of timeout
	 * milliseconds (PX). As with setRedisKey, true is returned whenever no exception occurs,
	 * whether or not NX let the write happen.
	 */
	public boolean setString(String key, String val, long timeout){
		if (null == key || null == val){
			log.error("setRedisKey error key or val is empty !" );
			return false;
		}
		
		Jedis jedis = redisDataSource.getRedisClient();
		if (jedis == null) {
			log.error("setRedisKey jedis is null !" );
			return false;
		}
		
		try {	
			jedis.set(key, val, "NX", "PX", timeout);
			return true;
		} catch (Exception e) {
			log.error("setRedisKey error", e);
			return false;
		} finally {
			redisDataSource.returnResource(jedis);
		}
	}
	
	/**
	 * Sets the key's time to live to time seconds via EXPIRE; failures are only logged, and the
	 * caller gets no result.
	 */
	public void setKeyOutTime(String key, int time){
		if (null == key ){
			log.error("setRedisKey error key or val is empty !" );
			return;
		}
		
		Jedis jedis = redisDataSource.getRedisClient();
		if (jedis == null) {
			log.error("setRedisKey jedis is null !" );
			return;
		}
		
		try {	
			jedis.expire(key, time);
		} catch (Exception e) {
			log.error("setRedisKey error", e);
			return;
		} finally {
			redisDataSource.returnResource(jedis);
		}
	}
	
	/**
	 * Returns null alike for a null key, no client, a missing key and a failed command, so callers
	 * cannot tell these cases apart.
	 */
	public String getRedisKey(String key){
		if (null == key ){
			log.error("getRedisKey error key or val is empty !" );
			return null;
		}
		
		Jedis jedis = redisDataSource.getRedisClient();
		if (jedis == null) {
			log.error("getRedisKey jedis is null !" );
			return null;
		}
		
		try {	
			return jedis.get(key);
			
		} catch (Exception e) {
			log.error("getRedisKey error", e);
			return null;
		} finally {
			redisDataSource.returnResource(jedis);
		}
	}
	
	/**
	 * Builds the namespaced key; e.g. Resource.Map with key user gives
	 * cacheservice:map:user:linked when isLinked is true and cacheservice:map:user when it is
	 * false.
	 */
	private static String getRedisKey(Resource resource, String redisKey, boolean isLinked){
		if (isLinked) {
			return resource.sign + ":" + redisKey + ":" + linkedSign;
		} else {
			return resource.sign + ":" + redisKey;
		}
	}
	
	 /**
	  * Writes every entry as a JSON string into one hash, queuing all commands on a pipeline that
	  * is sent in one round trip at sync. A null or empty map returns true without touching Redis.
	  */
	 public boolean cacheMap(String key, Map<String, ?> map, boolean coverOld, 
			 boolean isLinked) throws Exception {
		 	Jedis jedis = null;
		 	try {
				 if (map == null || map.isEmpty()) {
					 return true;
				 }
		
				 jedis = redisDataSource.getRedisClient();
				 
				 Pipeline pipeline = jedis.pipelined();
				 String redisKey = RedisClientTemplate.getRedisKey(Resource.Map, key, false);
				 String linkedRedisKey = RedisClientTemplate.getRedisKey(Resource.Map, key, true);
				 // coverOld clears both the hash and the order list, even when isLinked is false,
				 // so stale fields and order entries from an earlier call do not survive.
				 if (coverOld) {
					 pipeline.del(redisKey);
					 pipeline.del(linkedRedisKey);
				 }
				 
				 for (Map.Entry<String, ?> entry : map.entrySet()) {
			            String strObj = JsonUtil.transToJson(entry.getValue());
			            pipeline.hset(redisKey, entry.getKey(), strObj);
			            // Without coverOld, repeated calls append the same field names again, so
			            // the order list can hold duplicates.
			            if (isLinked) {
			            	pipeline.rpush(linkedRedisKey, entry.getKey());
			            }
				 }
				 
				 pipeline.sync();
				 return true;
			} finally {
				 if (jedis != null) {
					 // Closing hands a pooled client back to its pool.
					 jedis.close();
				 }
			}
	 }
	 
	 /**
	  * Adds or replaces one field of the cached hash, keyed by field.toString() and stored as
	  * JSON; a null field returns false. With isLinked the field name is appended to the order
	  * list every time, even when the field already existed.
	  */
	 public <T> boolean cacheMapMember(String key, Object field, 
			 T t, boolean isLinked) throws Exception {
		 if (field == null) {
			 return false;
		 }
		 
		 Jedis jedis = null;
		 try {
			 jedis = redisDataSource.getRedisClient();
			 
			 Pipeline pipeline = jedis.pipelined();
			 String redisKey = RedisClientTemplate.getRedisKey(Resource.Map, key, false);
			 pipeline.hset(redisKey, field.toString(), JsonUtil.transToJson(t));
			 if (isLinked) {
				 String linkedRedisKey = RedisClientTemplate.getRedisKey(Resource.Map, key, true);
				 pipeline.rpush(linkedRedisKey, field.toString());
			 }
			 
			 pipeline.sync();
			 return true;
		} finally {
			 if (jedis != null) {
				 jedis.close();
			 }
		}
	 }
	 
	 /**
	  * Returns the raw JSON strings of the hash. hgetAll gives an empty map for a missing key and
	  * null only when the read failed, and that null is passed on.
	  */
	 public <T> Map<String, String> getAllCacheMap(String key, 
			 boolean isLinked) throws Exception {
		 String redisKey = RedisClientTemplate.getRedisKey(Resource.Map, key, false);
		 Map<String, String> strMap = hgetAll(redisKey);
		 if (strMap == null) {
			 return null;
		 }
		 
		 Map<String, String> map = null;
		 List<String> linkedKeys = null;
		 if (isLinked) {
			 map = new LinkedHashMap<String, String>();
			 String redisKeyLinked = RedisClientTemplate.getRedisKey(Resource.Map, key, true);
			 // Range 0 to -1 covers the whole list, since Redis counts negative indexes from the
			 // end.
			 linkedKeys = lrange(redisKeyLinked, 0, -1);
		 } else {
			 map = new HashMap<String, String>();
		 }
		 
		 // Linked mode walks the order list and keeps only fields still present in the hash, so
		 // fields written without isLinked are left out. A name repeated in the list stays at its
		 // first position, because LinkedHashMap keeps the original slot on re-insert. If lrange
		 // failed and returned null, the full hash is copied instead, in hash order.
		 if (linkedKeys != null) {
			 for (String linkedKey : linkedKeys) {
				 String strObj = strMap.get(linkedKey);
				 if (strObj != null) {
					 map.put(linkedKey, strObj);
				 }
			 }
		 } else {
			 for (Map.Entry<String,String> entry : strMap.entrySet()) {
				 map.put(entry.getKey(), entry.getValue());
			 }
		}
		
		return map;
	 }
	 
	 /**
	  * Returns null when the field is missing, blank or could not be read; otherwise decodes the
	  * JSON into cls.
	  */
	 public <T> T getMapMember(String key, Object field, Class<? extends T> cls) throws Exception {
        String strObj = this.hget(RedisClientTemplate.getRedisKey(Resource.Map, key, false), field.toString());
        if (strObj != null && !strObj.trim().equals("")) {
            T t = JsonUtil.transToObject(strObj, cls);
            return t;
        } else {
            return null;
        }
	 }
	 
	 /**
	  * This helper and the two below return null after logging any failure, including failure to
	  * get a client.
	  */
	 public Map<String, String> hgetAll(String key) {
	 		Jedis jedis = null;
	 		try {
			 jedis = redisDataSource.getRedisClient();
			 return jedis.hgetAll(key);
		 } catch (Exception e) {
			 log.error(DEFAULT_ERROR, e);
		 } finally {
			 if (jedis != null) {
				 jedis.close();
			 }
		 }
		return null;
	 }
	 
	 public String hget(String key, String field) {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getRedisClient();
			return jedis.hget(key, field);
		} catch (Exception e) {
			log.error(DEFAULT_ERROR, e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		return null;
	 }
	 
	 public List<String> lrange(String key, long start, long end) {
		Jedis jedis = null;
		try {
			jedis = redisDataSource.getRedisClient();
			return jedis.lrange(key, start, end);
		} catch (Exception e) {
			log.error(DEFAULT_ERROR, e);
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}
		return null;
	 }
}
