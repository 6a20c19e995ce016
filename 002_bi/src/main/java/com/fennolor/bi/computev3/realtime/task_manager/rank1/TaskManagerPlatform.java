/*
 * Runs the four real-time jobs from the platform package as one command-line batch for one day.
 * main rejects fewer than three arguments or a day that does not parse, then calls
 * selectAndInsertMysql on each job in list order with the day, statement id and timezone, timing
 * and logging each success.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.platform.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.realtime.platform.RealTimeAddCashUser;
import com.fennolor.bi.computev3.realtime.platform.RealTimeDad;
import com.fennolor.bi.computev3.realtime.platform.RealTimeDau;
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
 *  平台端 数据化
 */
public class TaskManagerPlatform extends TaskMangerBase {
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
            // For example, the arguments day, statementId, timezone, RealTimeDad run only the
            // platform RealTimeDad; a name matching no class here skips all four jobs, and the run
            // ends without error.
            if (args.length == 4 && !base.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(base.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                base.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", base.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // Catching Exception lets one job's failure be logged and passed over unless the
                // mode is THROW, in which case the exception leaves main unchanged.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode))
                    throw e;
                else
                    LOGGER.error(base.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
