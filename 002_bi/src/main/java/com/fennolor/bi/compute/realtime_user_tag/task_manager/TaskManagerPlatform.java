/*
 * Runs the platform-package country tasks in sequence for one day and statement id. taskList is
 * assembled once at class initialization, including a days-left task that is added only when
 * country30Left() holds. main rejects bad arguments, optionally runs just one task chosen by
 * simple class name, calls selectAndInsertMysql with the day and statement id, and logs each
 * success with its elapsed time. Failures are rethrown or logged according to the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryAddCashUser;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryCashAdd;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryDau;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryNewUser;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryNewUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.compute.realtime_user_tag.platform.RealTimeCountryUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The anonymous ArrayList subclass is populated when the class initializes, so a failure while
     * building a task here fails class initialization before main can log anything.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeCountryAddCashUser());
        add(new RealTimeCountryAddCashUserByHour());
        add(new RealTimeCountryCashAdd());
        add(new RealTimeCountryCashAddByHour());
        add(new RealTimeCountryDau());
        add(new RealTimeCountryNewUser());
        add(new RealTimeCountryNewUserAddCashUserByHour());
        add(new RealTimeCountryNewUserByHour());
        add(new RealTimeCountryNewUserCashAddByHour());
        add(new RealTimeCountryUserSecondLeft());
        add(new RealTimeCountryUserThirdLeft());

        // A new ComputeUtil is consulted once, so the decision to include
        // RealTimeCountryUserDaysLeft is fixed for the life of the process.
        if (new ComputeUtil().country30Left()) {
            add(new RealTimeCountryUserDaysLeft());
        }
    }};

    /**
     * @param args - day, statementId and optionally the simple class name of the only task to run
     */
    public static void main(String[] args) throws Exception {
        // The null and length checks short-circuit, so DateUtil.getDay only ever receives a
        // present first argument.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // One TimeUtil serves the whole loop, and it is read and reset only after a task succeeds.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // Exactly three arguments turn on the filter; "RealTimeCountryNewUser" matches only
            // RealTimeCountryNewUser, because the suffix must follow a "." and end the class name.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                // Every selected task receives the same two arguments, unchanged.
                task.selectAndInsertMysql(args[0], args[1]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // Throw mode rethrows the original exception, which aborts the remaining tasks and
                // propagates out of main.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                // In any other mode the failure is logged and the next task still runs, so one bad
                // task does not block the rest.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
