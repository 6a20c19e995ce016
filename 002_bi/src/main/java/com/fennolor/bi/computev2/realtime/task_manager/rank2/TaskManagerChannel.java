/*
 * Runs the channel-package versions of the same seven hourly payment and first-pay retention
 * tasks, in a fixed order. Each task receives the day, statement id and timezone arguments. A
 * fourth argument selects a single task by its class name, and the rest are logged as skipped.
 * Depending on the inherited exceptionHandleMode, a failing task either ends the run or is logged
 * while the loop continues.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.channel.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.channel.RealTimeFirstPaySecondLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeFirstPaySevenLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeFirstPayThirdLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev2.realtime.channel.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.channel.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务管理
 */
public class TaskManagerChannel extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The list is created during class initialization, before main runs; the imports fix the tasks
	 * to the realtime.channel package.
	 */
	@SuppressWarnings("serial")
	private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
		{
			add(new RealTimeNewUserAddCashUserByHour());
			add(new RealTimeNewUserCashAddByHour());
			add(new RealTimeAddCashUserByHour());
			add(new RealTimeNewDeviceAddCashDeviceByHour());
			add(new RealTimeFirstPaySecondLeft());
			add(new RealTimeFirstPayThirdLeft());
			add(new RealTimeFirstPaySevenLeft());
		}
	};

	/**
	 * 任务入口
	 */
	@SuppressWarnings("rawtypes")
	public static void main(String[] args) throws Exception {
		// 判断参数是否正确
		if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
			// The run stops here when fewer than three arguments are given or when args[0] is not
			// accepted by DateUtil.getDay.
			LOGGER.error("params error!");
			throw new ParamException(args);
		}

		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// The suffix includes the dot, so a partial name such as "FirstPaySecondLeft"
				// matches no task, and all seven are logged as skipped.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					LOGGER.info(sb.getClass().getCanonicalName() + " skip!");
					continue;
				}
			}
			try {
				// All tasks receive the same three arguments, in the order day, statement id,
				// timezone, as the log line labels them.
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				// Outside THROW mode the exception is swallowed after logging, so main finishes
				// normally even when every task fails.
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					throw e;
				}
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
