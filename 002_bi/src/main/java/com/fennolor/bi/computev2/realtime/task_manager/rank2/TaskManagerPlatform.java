/*
 * Runs the platform-package versions of the seven hourly payment and first-pay retention tasks in
 * the listed order, giving each the command-line day, statement id and timezone. Naming a class in
 * a fourth argument runs only that task and logs every other one as skipped. Exceptions are
 * rethrown or logged, depending on the exceptionHandleMode setting inherited from the base class.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.platform.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.platform.RealTimeFirstPaySecondLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeFirstPaySevenLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeFirstPayThirdLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev2.realtime.platform.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.platform.RealTimeNewUserCashAddByHour;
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
public class TaskManagerPlatform extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The order in which tasks are added here is the order main executes them; the imports bind
	 * every entry to the realtime.platform package.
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
			// Three arguments are required, and the first must be accepted as a day by
			// DateUtil.getDay; otherwise a ParamException carrying the arguments ends main.
			LOGGER.error("params error!");
			throw new ParamException(args);
		}

		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// A three-argument call skips this filter and runs all seven tasks. With exactly
				// four arguments, only a class whose qualified name ends in "." plus args[3] runs.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					LOGGER.info(sb.getClass().getCanonicalName() + " skip!");
					continue;
				}
			}
			try {
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				// A single TimeUtil serves the whole loop, and each logged success reads it
				// through getTimeAndReset.
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					// A rethrow here leaves the later tasks in the list unrun.
					throw e;
				}
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
