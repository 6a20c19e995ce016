/*
 * Runs the aggregate-level tasks, currently only UserCountryDetails, for one day, statement id and
 * timezone given on the command line. A fourth argument restricts the run to the task whose class
 * name ends with it. Whether a failing task stops the run depends on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime_user_tag.aggregate.UserCountryDetails;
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
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new UserCountryDetails());
        }
    };

    public static void main(String[] args) throws Exception {

        // Fewer than three arguments, or a first argument DateUtil.getDay cannot parse, aborts
        // before any task runs.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {

            // Only an argument count of exactly four filters tasks: "UserCountryDetails" matches
            // "...aggregate.UserCountryDetails", while a fifth argument disables filtering.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode the first failure ends the run; otherwise it is logged and the
                // next task starts.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }

}
