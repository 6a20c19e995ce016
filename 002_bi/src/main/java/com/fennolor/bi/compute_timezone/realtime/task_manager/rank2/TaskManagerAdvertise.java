/*
 * Runs six advertise and aggregate SQL tasks for one day, statement id and timezone, given as the
 * first three arguments. main checks the arguments, then calls selectAndInsertMysql on each task
 * in list order and logs the elapsed time of each one that succeeds. An optional fourth argument
 * narrows the run to one task. The inherited exceptionHandleMode decides whether a failure stops
 * the run or is logged and passed over.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank2;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.advertise.RealtimeAddeviceidAggregate;
import com.fennolor.bi.compute_timezone.realtime.advertise.RealtimeAdvNewMac;
import com.fennolor.bi.compute_timezone.realtime.advertise.RealtimeAdvNewMacBack;
import com.fennolor.bi.compute_timezone.realtime.advertise.RealtimeAdvTrackerConfigAggregateNew;
import com.fennolor.bi.compute_timezone.realtime.aggregate.IPArea;
import com.fennolor.bi.compute_timezone.realtime.aggregate.TotalSteplogreportKudu;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAdvertise extends TaskMangerBase {

    private final static Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Filled once at class load by an anonymous subclass initializer; the add order is the run
     * order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealtimeAddeviceidAggregate());
            add(new IPArea());
            add(new TotalSteplogreportKudu());
            add(new RealtimeAdvNewMac());
            add(new RealtimeAdvNewMacBack());
            add(new RealtimeAdvTrackerConfigAggregateNew());
        }
    };

    public static void main(String[] argv) throws Exception {
        // A day string that DateUtil.getDay cannot parse is rejected before any task runs.
        if ((argv.length < 3) || (DateUtil.getDay(argv[0]) == null)) {
            LOGGER.error("params error!");
            throw new ParamException(argv);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // The filter applies only with exactly four arguments. Matching on "." plus the name
            // means "IPArea" selects IPArea but not a class named XIPArea.
            if (argv.length == 4 && !task.getClass().getName().endsWith("." + argv[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(argv[0], argv[1], argv[2]);
                // getTimeAndReset counts from TimeUtil creation or the last successful task, so
                // time spent in skipped or failed tasks is folded into this figure.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), argv[0], argv[1], argv[2]);
            } catch (Exception e) {
                // In THROW mode the first failure ends main and the remaining tasks do not run;
                // any other mode logs the failure and moves on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }

                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(argv), e);
            }
        }
    }
}
