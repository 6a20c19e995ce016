/*
 * Drives the three hourly cash-user tasks of the realtime.channel package for one day, statement
 * id and timezone. Arguments are validated once, then each task runs in list order through
 * selectAndInsertMysql. A fourth argument can pick a single task by simple class name.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewUserCashAddByHour;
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

    private final static Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Built at class load via double-brace initialization; task order here is run order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUserByHour());
            add(new RealTimeNewUserAddCashUserByHour());
            add(new RealTimeNewUserCashAddByHour());
        }
    };

    public static void main(String[] argv) throws Exception {
        // Day, statementId and timezone are mandatory; an unparseable day stops startup with
        // ParamException.
        if ((argv.length < 3) || (DateUtil.getDay(argv[0]) == null)) {
            LOGGER.error("params error!");
            throw new ParamException(argv);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // Only an argument count of exactly four enables the filter; for example
            // "RealTimeAddCashUserByHour" keeps just that class, and the others log skip.
            if (argv.length == 4 && !task.getClass().getName().endsWith("." + argv[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(argv[0], argv[1], argv[2]);
                // The timer is reset only here, so a failed task's time is counted in the next
                // success's log.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), argv[0], argv[1], argv[2]);
            } catch (Exception e) {
                // THROW mode rethrows and stops the remaining tasks; otherwise the error is logged
                // with the arguments and the loop continues.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }

                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(argv), e);
            }
        }
    }
}
