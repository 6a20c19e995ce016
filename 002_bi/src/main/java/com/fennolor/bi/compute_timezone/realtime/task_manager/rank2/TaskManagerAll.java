/*
 * Runs the three hourly cash-user tasks of the realtime.all package for the day, statement id and
 * timezone given as arguments. Each task's selectAndInsertMysql is called in list order. An
 * optional fourth argument keeps only the task whose simple class name matches it.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAll extends TaskMangerBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Instances are created once when the class loads; list order fixes execution order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUserByHour());
            add(new RealTimeNewUserAddCashUserByHour());
            add(new RealTimeNewUserCashAddByHour());
        }
    };

    public static void main(String[] argv) throws Exception {
        // At least three arguments are required, and the first must parse as a day; otherwise
        // ParamException is thrown before any work.
        if ((argv.length < 3) || (DateUtil.getDay(argv[0]) == null)) {
            LOGGER.error("params error!");
            throw new ParamException(argv);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // With five or more arguments this check is off and every task runs.
            if (argv.length == 4 && !task.getClass().getName().endsWith("." + argv[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(argv[0], argv[1], argv[2]);
                // The logged time covers everything since the previous successful task, including
                // skips and failures.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), argv[0], argv[1], argv[2]);
            } catch (Exception e) {
                // exceptionHandleMode comes from TaskMangerBase; only the THROW type aborts the
                // loop.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }

                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(argv), e);
            }
        }
    }
}
