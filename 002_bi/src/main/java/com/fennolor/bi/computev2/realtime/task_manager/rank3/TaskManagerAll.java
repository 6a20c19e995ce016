/*
 * Command-line entry that runs nine SQLBase jobs from the realtime.all and realtime_user_tag.all
 * packages one after another, passing each the same three arguments through selectAndInsertMysql;
 * the log labels them day, statementId and timezone. The static taskList fixes which jobs run and
 * in what order, and an optional fourth argument narrows the run to one job. If fewer than three
 * arguments are given, or DateUtil.getDay returns null for the first one, main returns without
 * running or logging anything.
 */
package com.fennolor.bi.computev2.realtime.task_manager.rank3;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime.all.RealTimeMacSecondLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeMacSevenLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeMacThirdLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeUserSecondLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev2.realtime.all.RealTimeUserSevenLeft;
import com.fennolor.bi.computev2.realtime.all.RealTimeUserThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: TaskManagerAll
 * @Description: 依次执行实时留存任务
 */


public class TaskManagerAll extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Filled once when the class loads; list order is run order, so the two country jobs always
     * run before the user and mac jobs.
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
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            for (SQLBase sqlBase : taskList) {
                // With exactly four arguments, only a class whose full name ends in "." plus
                // args[3] runs: args[3]="RealTimeUserSecondLeft" selects that job but not
                // RealTimeUserSecondLeftByHour, because the dot ties the match to the whole simple
                // name.
                if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
                try {
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                            timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
                } catch (Exception e) {
                    // In THROW mode the first failure ends main and the later jobs do not run;
                    // otherwise it is logged and the loop goes on.
                    if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                        throw e;
                    }
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
