/*
 * Runs the five per-platform tasks for one day in the fixed order of the static list, passing each
 * the day, statement id and timezone given on the command line. A fourth argument restricts the
 * run to the task whose simple class name it equals. exceptionHandleMode from TaskMangerBase
 * chooses between stopping at the first failure and logging it.
 */
package com.fennolor.bi.computev3.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime_user_tag.platform.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev3.realtime_user_tag.platform.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev3.realtime_user_tag.platform.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.platform.RealTimeCountryDad;
import com.fennolor.bi.computev3.realtime_user_tag.platform.RealTimeCountryDau;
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
 * 平台计算
 */
public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * The list has no conditions, so every run without a filter argument executes all five tasks
     * in this order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeCountryAddCashUser());
        add(new RealTimeCountryAddCashUserByHour());
        add(new RealTimeCountryDau());

        add(new RealTimeCountryAddCashDevice());
        add(new RealTimeCountryDad());
    }};


    public static void main(String[] args) throws Exception {
        // Rejects fewer than three arguments, or a first argument for which DateUtil.getDay
        // returns null.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil tu = new TimeUtil();
        for (SQLBase task : taskList) {
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // This line is only reached after selectAndInsertMysql returns normally, so failed
                // or skipped tasks produce no useTime line. args[1] and args[2] are logged under
                // the labels statementId and timezone.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }
}
