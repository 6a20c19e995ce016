/*
 * Runs the three hourly cash-user tasks of the realtime.server package for a day, statement id and
 * timezone taken from the arguments. After validation, each task's selectAndInsertMysql runs in
 * list order. An optional fourth argument limits execution to the task with that simple class
 * name.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerServer extends TaskMangerBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Populated once at class load through an anonymous ArrayList subclass; the order of the adds
     * sets the run order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUserByHour());
            add(new RealTimeNewUserAddCashUserByHour());
            add(new RealTimeNewUserCashAddByHour());
        }
    };

    public static void main(String[] argv) throws Exception {
        // Argument validation happens before any task runs; a missing argument or an unparseable
        // day raises ParamException.
        if ((argv.length < 3) || (DateUtil.getDay(argv[0]) == null)) {
            LOGGER.error("params error!");
            throw new ParamException(argv);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // Five or more arguments disable this filter, so every task runs.
            if (argv.length == 4 && !task.getClass().getName().endsWith("." + argv[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(argv[0], argv[1], argv[2]);
                // getTimeAndReset is called only after a success, so this figure also includes
                // time spent on any preceding skipped or failed task.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), argv[0], argv[1], argv[2]);
            } catch (Exception e) {
                // Only the THROW mode from TaskMangerBase propagates the error and halts the loop.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }

                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(argv), e);
            }
        }
    }
}
