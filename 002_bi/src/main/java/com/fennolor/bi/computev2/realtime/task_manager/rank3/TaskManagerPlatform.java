/*
 * Command-line entry that runs the platform-package versions of nine jobs one after another, each
 * through selectAndInsertMysql with the same three arguments, which the log labels day,
 * statementId and timezone. main first checks that at least three arguments exist and that
 * DateUtil.getDay returns non-null for the first one; if either check fails it logs an error and
 * throws ParamException. An optional fourth argument runs just one job, and a shared exception
 * mode decides whether one failed job stops the rest.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.platform.RealTimeMacSecondLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeMacSevenLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeMacThirdLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeUserSecondLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev2.realtime.platform.RealTimeUserSevenLeft;
import com.fennolor.bi.computev2.realtime.platform.RealTimeUserThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryUserDaysLeft;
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
 * @ClassName: TaskManagerPlatform
 * @Description: 依次执行实时留存任务
 */


public class TaskManagerPlatform extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass filled once at class
     * load; the jobs run in this order, the two realtime_user_tag jobs first.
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
                // With exactly four arguments, any job whose full class name does not end in "."
                // plus args[3] is logged as skipped; args[3]="RealTimeUserSevenLeft" runs only
                // that job.
                if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
                try {
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // One TimeUtil is made before the loop, and getTimeAndReset is only reached
                    // after a job returns normally; a skipped or failing job makes no call to it.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                            timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
                } catch (Exception e) {
                    // In THROW mode the exception leaves main and the later jobs are not run; in
                    // any other mode it is logged with all arguments and the loop carries on.
                    if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                        throw e;
                    }
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
