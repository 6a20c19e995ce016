/*
 * Supplies a Redis client from a source and takes it back once the caller is done with it.
 */
package com.fennolor.bi.redis;

import redis.clients.jedis.Jedis;

public interface JedisDataSource {
	public Jedis getRedisClient();
	
	public void returnResource(Jedis jedis);
}
