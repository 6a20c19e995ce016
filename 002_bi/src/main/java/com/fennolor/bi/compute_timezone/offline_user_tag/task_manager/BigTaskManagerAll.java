/*
 * Runs the "all" user-tag tasks one after another, in list order, with the same day, statement id
 * and timezone. An optional fourth argument picks a single task by simple class name. A failing
 * task either aborts the run or is logged so the remaining tasks still execute, depending on the
 * inherited exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserAddCashUser;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserDau;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserNewUserLTV;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BigTaskManagerAll extends TaskMangerBase {

	private static final Logger LOGGER = LoggerFactory.getLogger("manager");
	/**
	 * List order is the execution order.
	 */
	private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
		add(new UserAddCashUser());
		add(new UserDau());
		add(new UserNewUserLTV());
	}};

	public static void main(String[] args) throws Exception {

		// At least three arguments and a day DateUtil can parse are required. Extra arguments
		// beyond the fourth are ignored.
		if (null != args && args.length >= 3 && null != DateUtil.getDay(args[0])) {

			TimeUtil timeUtil = new TimeUtil();

			for (SQLBase sqlBase : taskList) {

				// The match needs the preceding dot. For example, "UserDau" selects
				// ...all.UserDau, but "Dau" matches no task and every task is skipped.
				if (args.length >= 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
					LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
					continue;
				}

				try {
					sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
					// The timer resets only after a success. After a logged failure, the next
					// task's useTime also includes the failed run.
					LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
							sqlBase.getClass().getCanonicalName(),
							timeUtil.getTimeAndReset(),
							args[0], args[1], args[2]);

				} catch (Exception e) {

					// In THROW mode the exception escapes main and any later tasks in the list are
					// not run.
					if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
						throw e;
					}

					LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
				}
			}

		} else {
			LOGGER.error("params error!");
			// Bad or missing arguments are logged and then raised as ParamException carrying the
			// arguments.
			throw new ParamException(args);
		}

	}

}
