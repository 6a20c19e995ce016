/*
 * Runs the country-level tasks from the all package for one day and statement id, one after
 * another on a single thread. The static taskList fixes both the set of tasks and their order.
 * main validates the arguments, optionally narrows the run to a single task by its simple class
 * name, and calls selectAndInsertMysql on each remaining task. The inherited exceptionHandleMode
 * decides whether a failing task ends the run or is only logged.
 */
package com.fennolor.bi.compute.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryAddCashUser;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryCashAdd;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryDau;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryNewUser;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryNewUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.compute.realtime_user_tag.all.RealTimeCountryUserThirdLeft;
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

public class TaskManagerAll extends TaskMangerBase {
    /**
     * The logger is named "manager" rather than after the class, so every manager class writes
     * under the same logger name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The double-brace initializer runs once, at class initialization, so the conditional entry is
     * decided before main starts and stays fixed for the whole process.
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
        // RealTimeCountryUserDaysLeft is added last and only when country30Left() returns true;
        // when it is absent, naming it as the third argument makes every task skip.
        if (new ComputeUtil().country30Left()) {
            add(new RealTimeCountryUserDaysLeft());
        }
    }};

    /**
     * @param args - day, statementId and optionally the simple class name of the only task to run
     */
    public static void main(String[] args) throws Exception {
        // A null from DateUtil.getDay means the first argument is not an accepted day, and the run
        // stops before any task touches the database.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // One timer is shared across the loop and read only after a success. If getTimeAndReset
        // measures from its last reset, a reading after a skipped or failed task also covers that
        // time.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // With exactly three arguments, only the task whose fully qualified name ends in "."
            // plus that argument runs; "RealTimeCountryDau" runs just the Dau task, and four or
            // more arguments run everything.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // The comparison is written on the constant's side, so an unset mode counts as
                // not-throw and the loop carries on to the next task.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
