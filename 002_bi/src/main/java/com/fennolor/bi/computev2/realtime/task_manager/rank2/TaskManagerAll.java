/*
 * Runs seven hourly payment and first-pay retention tasks from the realtime.all package in a fixed
 * order, passing each one the day, statement id and timezone arguments. A fourth argument
 * restricts the run to the task whose class name it matches, and every other task is logged as
 * skipped. Failures either end the run or are logged, depending on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.all.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.all.RealTimeFirstPaySecondLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeFirstPaySevenLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeFirstPayThirdLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev2.realtime.all.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.all.RealTimeNewUserCashAddByHour;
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
public class TaskManagerAll extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The order of the add calls is the run order: the three hourly cash tasks, then the
	 * new-device task, then the second-, third- and seven-day first-pay tasks.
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
			// Only args[0] is validated; args[1] and args[2] are passed through to every task
			// unchecked.
			LOGGER.error("params error!");
			throw new ParamException(args);
		}
		
		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// For example, "RealTimeFirstPaySecondLeft" runs only that task. A misspelled name
				// skips all seven tasks, logging each one, and main still returns normally.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					LOGGER.info(sb.getClass().getCanonicalName() + " skip!");
					continue;
				}
			}
			try {
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				// In THROW mode the exception leaves main at once and the remaining tasks are not
				// attempted.
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					throw e;
				}
				// Logging the full argument array lets the failed task be rerun alone by passing
				// its simple class name as the fourth argument.
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
