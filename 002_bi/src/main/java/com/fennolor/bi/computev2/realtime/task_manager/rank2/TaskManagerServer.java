/*
 * Runs the server-package versions of the seven hourly payment and first-pay retention tasks, one
 * after another in list order, with the command-line day, statement id and timezone. A fourth
 * argument picks one task by class name, and the others are logged as skipped. A failure ends main
 * in THROW mode; in any other mode it is logged and the next task runs.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.server.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.server.RealTimeFirstPaySecondLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeFirstPaySevenLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeFirstPayThirdLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev2.realtime.server.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime.server.RealTimeNewUserCashAddByHour;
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
public class TaskManagerServer extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");

	/**
	 * The list is filled once, at class load, from the realtime.server package; adding or moving
	 * an entry changes the run order.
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
			// The condition short-circuits, so a call with fewer than three arguments fails here
			// before args[0] is read.
			LOGGER.error("params error!");
			throw new ParamException(args);
		}

		TimeUtil timeUtil = new TimeUtil();
		for (SQLBase sb : taskList) {
			if (args.length == 4) {
				// For example, a fourth argument of "RealTimeAddCashUserByHour" runs only the
				// server-package class of that name, since only it is in this list.
				if (!sb.getClass().getName().endsWith("." + args[3])) {
					LOGGER.info(sb.getClass().getCanonicalName() + " skip!");

					continue;
				}
			}
			try {
				sb.selectAndInsertMysql(args[0], args[1], args[2]);
				// The time, day, statement id and timezone are logged only after a task returns
				// without an exception.
				LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", 
						sb.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
			} catch (Exception e) {
				if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
					// Otherwise the stack trace and the full argument array are logged and the
					// loop continues with the next task.
					throw e;
				}
				LOGGER.error(sb.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
			}
		}
	}

}
