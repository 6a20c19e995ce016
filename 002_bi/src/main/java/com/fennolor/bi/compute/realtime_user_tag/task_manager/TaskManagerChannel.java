/*
 * Runs the channel-package versions of the country tasks for one day and statement id. Unlike the
 * other managers, its task list has no conditional entries, so the same eleven tasks always make
 * up the candidate set. main checks the arguments, can limit the run to one task named by a third
 * argument, calls selectAndInsertMysql on each selected task in list order, and logs the time each
 * success took.
 */
package com.fennolor.bi.compute.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryAddCashUser;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryCashAdd;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryDau;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryNewUser;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryNewUserByHour;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.compute.realtime_user_tag.channel.RealTimeCountryUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The list is filled once, at class initialization, and its insertion order is the execution
     * order in main.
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
    }};

    /**
     * @param args - day, statementId and optionally the simple class name of the only task to run
     */
    public static void main(String[] args) throws Exception {
        // At least a day and a statement id are required; a null from DateUtil.getDay is treated
        // as an invalid day, and a ParamException is thrown before any task runs.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // The timer is created after validation, so the first task's logged time starts here.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // The match is by name suffix: "RealTimeCountryCashAdd" selects only that class and
            // not RealTimeCountryCashAddByHour, because "." plus the argument has to end the full
            // name.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1]);
                // The duration is read only when the task succeeds, so a failed task produces an
                // error line and no time line.
                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // When the inherited mode is the throw type, the exception leaves main and the
                // remaining tasks in the list do not run.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                // Otherwise the failure is logged together with the full argument array and the
                // loop moves on to the next task.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
