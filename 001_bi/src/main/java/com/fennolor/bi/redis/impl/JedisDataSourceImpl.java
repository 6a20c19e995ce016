/*
 * Serves Redis clients from an injected JedisPool. A failed borrow is logged and turned into null,
 * which callers must check. Returning a client closes it, which hands a pooled client back to its
 * pool.
 */
package com.fennolor.bi.redis.impl;

import com.fennolor.bi.redis.JedisDataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

@Service("jedisDataSource")
public class JedisDataSourceImpl implements JedisDataSource {
	private static final Logger log = LoggerFactory.getLogger(JedisDataSourceImpl.class);
	
	@Autowired
	private JedisPool jedisPool;

	@Override
	public Jedis getRedisClient() {
		try {
			return jedisPool.getResource();
			
		} catch (Exception e) {
			log.error("get redis client failed", e);
			return null;
		}
	}

	@Override
	public void returnResource(Jedis jedis) {
		jedis.close();		
	}
}
