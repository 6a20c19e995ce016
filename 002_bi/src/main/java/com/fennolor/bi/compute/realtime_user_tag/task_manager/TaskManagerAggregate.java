/*
 * Runs the aggregation tasks for one day and statement id. main checks the arguments, then calls
 * selectAndInsertMysql on each task in taskList order, or on only the one task named by an
 * optional third argument. Each success is logged with its elapsed time. A failure either stops
 * the run or is logged and skipped, depending on the inherited exceptionHandleMode.
 */
package com.fennolor.bi.compute.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.realtime_user_tag.aggregate.RealtimeUseridOneCountry;
import com.fennolor.bi.compute.realtime_user_tag.aggregate.UserCountryDetails;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAggregate extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The list is built once, when the class is initialized, and its order is the order the tasks
     * run in.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new UserCountryDetails());
        // Any one_country value except exactly "false" adds the second task, and a null value
        // would fail class initialization.
        if (!SQLBase.one_country.equals("false")) {
            add(new RealtimeUseridOneCountry());
        }
    }};

    /**
     * @param args - day, statementId and optionally the simple class name of the only task to run
     */
    public static void main(String[] args) throws Exception {
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // The filter applies only with exactly three arguments; "UserCountryDetails" matches
            // the class in the aggregate package, while a name matching no task skips every task
            // without an error.
            if (args.length == 3 && !task.getClass().getName().endsWith("." + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}", task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // In throw mode the first failure ends main and leaves the later tasks unrun.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
