/*
 * Command-line entry that runs the channel-package versions of nine jobs in a fixed order, passing
 * args[0], args[1] and args[2] to each job's selectAndInsertMysql; the log labels them day,
 * statementId and timezone. Input is checked before any job starts: fewer than three arguments, or
 * a first argument for which DateUtil.getDay returns null, logs an error and throws
 * ParamException. After each job returns normally, the value from timeUtil.getTimeAndReset is
 * logged with the three arguments.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.channel.RealTimeMacSecondLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeMacSevenLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeMacThirdLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeUserSecondLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev2.realtime.channel.RealTimeUserSevenLeft;
import com.fennolor.bi.computev2.realtime.channel.RealTimeUserThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryUserDaysLeft;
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
 * @ClassName: TaskManagerChannel
 * @Description: 依次执行实时留存任务
 */


public class TaskManagerChannel extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The nine jobs run in exactly this order, the two realtime_user_tag jobs first; the list is
     * built once, at class load.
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
                // Fourth-argument filter: "RealTimeMacThirdLeft" selects exactly that class
                // because the match includes the leading dot; with three arguments, or more than
                // four, every job runs.
                if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
                try {
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                            timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
                } catch (Exception e) {
                    // exceptionHandleMode is a static field taken from TaskMangerBase; in THROW
                    // mode the first failing job ends main, otherwise the failure is logged with
                    // the full argument array and the next job still runs.
                    if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                        throw e;
                    }
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
