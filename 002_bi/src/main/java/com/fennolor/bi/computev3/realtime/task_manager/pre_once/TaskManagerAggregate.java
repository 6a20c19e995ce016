/*
 * Runs a fixed, ordered batch of SQLBase aggregation jobs for one day from the command line. main
 * validates the arguments, then hands each job in taskList the day, statement id and timezone
 * through selectAndInsertMysql and logs the time taken. The inherited exceptionHandleMode decides
 * whether one failing job stops the batch or is only logged.
 */
package com.fennolor.bi.computev3.realtime.task_manager.pre_once;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.aggregate.TotalMacCreate;
import com.fennolor.bi.computev3.realtime.aggregate.TotalSteplogreport;
import com.fennolor.bi.computev3.realtime.aggregate.TotalUserCreate;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  通用聚合 总量
 */
public class TaskManagerAggregate extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new TotalUserCreate());
            add(new TotalSteplogreport());
            add(new TotalMacCreate());
        }
    };

    public static void main(String[] args) throws Exception {
        // The length is checked first so getDay never sees a missing args[0]; a null result means
        // the day did not parse, and the run stops before any job starts.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase base : taskList) {
            // With exactly four arguments, args[3] picks jobs by simple class name: for example,
            // TotalMacCreate runs that job alone and logs the other two as skipped.
            if (args.length == 4 && !base.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(base.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                base.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", base.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode))
                    throw e;
                else
                    LOGGER.error(base.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
