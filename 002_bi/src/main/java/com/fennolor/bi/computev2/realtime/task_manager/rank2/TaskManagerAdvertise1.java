/*
 * Runs three realtime advertising tasks in the listed order for the day, statement id and timezone
 * given on the command line. An optional fourth argument naming a task's class limits the run to
 * that task.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvDeviceCreateRemain;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvDeviceTotalPay;
import com.fennolor.bi.computev2.realtime.advertise.RealtimeAdvTotalPayDevice;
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
 * 实时广告
 */
public class TaskManagerAdvertise1 extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The list is built once, when the class loads, and its order is the run order.
	 */
	@SuppressWarnings({ "serial" })
	private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
		{
			add(new RealtimeAdvDeviceTotalPay());
			add(new RealtimeAdvDeviceCreateRemain());
			add(new RealtimeAdvTotalPayDevice());
		}
	};

	/**
	 * 任务入口
	 */
	@SuppressWarnings("rawtypes")
	public static void main(String[] args) throws Exception {
		
		// 判断参数是否正确
		if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
			LOGGER.error("params error!");
			throw new ParamException(args);
		}

		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// The fourth argument must match the end of the qualified class name after a dot,
				// for example "RealtimeAdvDeviceTotalPay". Tasks that don't match are skipped
				// silently.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					continue;
				}
			}
			try {
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				// In THROW mode the first failure ends main and the later tasks never run;
				// otherwise the failure is logged and the loop continues.
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					throw e;
				}
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
