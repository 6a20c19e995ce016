/*
 * Executes the three hourly cash-user tasks of the realtime.platform package for the given day,
 * statement id and timezone. main validates the arguments, then loops over the list calling
 * selectAndInsertMysql. An optional fourth argument restricts the loop to one task by simple class
 * name.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.platform.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerPlatform extends TaskMangerBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * One shared instance per task, created when the class loads; the add order is the execution
     * order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUserByHour());
            add(new RealTimeNewUserAddCashUserByHour());
            add(new RealTimeNewUserCashAddByHour());
        }
    };

    public static void main(String[] argv) throws Exception {
        // Fewer than three arguments, or a first argument DateUtil.getDay returns null for, aborts
        // with ParamException.
        if ((argv.length < 3) || (DateUtil.getDay(argv[0]) == null)) {
            LOGGER.error("params error!");
            throw new ParamException(argv);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // The check is active only with exactly four arguments. The leading "." ensures the
            // whole simple name matches, not just a suffix of it.
            if (argv.length == 4 && !task.getClass().getName().endsWith("." + argv[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(argv[0], argv[1], argv[2]);
                // The elapsed time is measured from the last reset, so skipped or failed tasks add
                // to it.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), argv[0], argv[1], argv[2]);
            } catch (Exception e) {
                // Under THROW the exception leaves main at once; other modes log it and continue
                // with the next task.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }

                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(argv), e);
            }
        }
    }
}
