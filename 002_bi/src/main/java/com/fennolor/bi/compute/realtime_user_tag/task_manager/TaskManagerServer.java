/*
 * Runs the server-package country tasks for one day and statement id. A static list, built once
 * when the class initializes, sets which tasks exist and in what order; the days-left task is
 * included only when country30Left() returns true. main validates the arguments, optionally
 * restricts the run to a single named task, calls selectAndInsertMysql on each selected task in
 * order, and logs elapsed times. The inherited exceptionHandleMode chooses between aborting on the
 * first failure and logging it to continue.
 */
package com.fennolor.bi.compute.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryAddCashUser;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryCashAdd;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryDau;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryNewUser;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryNewUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.compute.realtime_user_tag.server.RealTimeCountryUserThirdLeft;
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

public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The list order is the execution order, so a task that reads another task's output must come
     * after it here.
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
        // The condition is evaluated during class initialization, so a change to whatever
        // country30Left() reads takes effect only in a new process.
        if (new ComputeUtil().country30Left()) {
            add(new RealTimeCountryUserDaysLeft());
        }
    }};

    /**
     * @param args - day, statementId and optionally the simple class name of the only task to run
     */
    public static void main(String[] args) throws Exception {
        // The run needs a day and a statement id; when the first argument gives no day from
        // DateUtil.getDay, the error is logged and a ParamException carrying the arguments is
        // thrown.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // For example, the arguments day, id and "RealTimeCountryUserThirdLeft" run only that
            // task and log "skip!" for every other one.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1]);
                // The logged useTime comes from the shared timer and is taken only after a
                // successful insert.
                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // When exceptionHandleMode matches the throw type, main ends at the first failure,
                // and the tasks after it are not attempted.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                // In log-and-continue mode the error line names the task and the arguments, so a
                // single task can be rerun later with the three-argument form.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
