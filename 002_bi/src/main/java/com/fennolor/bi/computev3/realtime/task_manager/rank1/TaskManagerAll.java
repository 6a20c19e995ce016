/*
 * Drives the four real-time jobs imported from the all package, one day at a time, in the order
 * taskList lists them. Each job gets the same three arguments (day, statement id and timezone) via
 * selectAndInsertMysql, and a success line records the elapsed time read from timeUtil.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.all.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.realtime.all.RealTimeAddCashUser;
import com.fennolor.bi.computev3.realtime.all.RealTimeDad;
import com.fennolor.bi.computev3.realtime.all.RealTimeDau;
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
 *  大盘 数据化
 */
public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUser());
            add(new RealTimeDau());
            add(new RealTimeDad());
            add(new RealTimeAddCashDevice());
        }
    };

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase base : taskList) {
            // Matching uses getName, which includes the package, so a fourth argument such as
            // RealTimeDau selects the all-package variant held here; five or more arguments turn
            // the filter off because the test is length == 4.
            if (args.length == 4 && !base.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(base.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                base.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", base.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // When the inherited mode equals THROW, the exception propagates out of main and
                // later jobs never run; any other value logs the failure with the full argument
                // list and moves on to the next job.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode))
                    throw e;
                else
                    LOGGER.error(base.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
