/*
 * Runs at servlet start and stop. Startup loads the configuration first, then schedules a reload
 * one second later and again ten seconds after each run ends. The reloads run on a single worker
 * thread, so they never overlap. Startup then sets up the HTTP client. Shutdown stops the
 * scheduler so no further reloads start.
 */
package com.fennolor.bi.sys;

import com.fennolor.bi.config.Config;
import com.fennolor.bi.util.HttpUtil;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartListener implements ServletContextListener {
	private static final Logger log = LoggerFactory.getLogger(StartListener.class);
	private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		log.info("init start");
		
		Config.getInstance().init();
		scheduler.scheduleWithFixedDelay(
				new Thread(()-> {Config.getInstance().reloadConfig();}, "BiLogGate_ConfigUpdateThread"), 
				1, 10, TimeUnit.SECONDS);
		
		HttpUtil.initHttpClient();
		
		log.info("init end");
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		log.info("destroy start");
		
		scheduler.shutdown();
		
		log.info("destroy end");
	}
}
