/*
 * Command-line entry that runs the server-package versions of nine jobs in a fixed sequence,
 * passing args[0], args[1] and args[2] to each job's selectAndInsertMysql. A call with fewer than
 * three arguments, or one where DateUtil.getDay returns null for the first argument, is rejected
 * with ParamException before any job starts. A fourth argument can limit the run to a single job
 * by class name, and the exception mode inherited from TaskMangerBase decides whether a failure
 * stops the loop or is only logged.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.server.RealTimeMacSecondLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeMacSevenLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeMacThirdLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeUserSecondLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev2.realtime.server.RealTimeUserSevenLeft;
import com.fennolor.bi.computev2.realtime.server.RealTimeUserThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: TaskManagerServer
 * @Description: 依次执行实时留存任务
 */


public class TaskManagerServer extends TaskMangerBase {

    /**
     * The logger is looked up by the name "manager", not by class, so every task manager shown
     * here writes through one logger of that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Run order is list order, fixed at class load: country jobs, then user jobs, then mac jobs.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        this.add(new RealTimeCountryUserDaysLeft());
        this.add(new RealTimeCountryDeviceDaysLeft());
        this.add(new RealTimeUserSecondLeft());
        this.add(new RealTimeUserSecondLeftByHour());
        this.add(new RealTimeUserSevenLeft());
        this.add(new RealTimeUserThirdLeft());
        this.add(new RealTimeMacSecondLeft());
        this.add(new RealTimeMacThirdLeft());
        this.add(new RealTimeMacSevenLeft());
    }};

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        } else {
            TimeUtil timeUtil = new TimeUtil();
            for (SQLBase sqlBase : taskList) {
                // The leading dot makes the match cover the whole simple name, so
                // "RealTimeUserSecondLeft" does not also select RealTimeUserSecondLeftByHour; with
                // three, or five or more, arguments nothing is skipped.
                if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
                try {
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                            timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
                } catch (Exception e) {
                    // When exceptionHandleMode equals the THROW type the failure leaves main and
                    // later jobs do not run; otherwise it is logged with the full argument array
                    // and the next job runs.
                    if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                        throw e;
                    }
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
