/*
 * Runs the per-country grouping tasks for one day as a command-line job. main checks its
 * arguments, then walks the static task list in order and passes each task the day, statement id
 * and timezone through selectAndInsertMysql. An optional fourth argument narrows the run to a
 * single task. The inherited exceptionHandleMode decides whether a failing task aborts the run or
 * is only logged.
 */
package com.fennolor.bi.computev3.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime_user_tag.aggregate.DeviceCountryDetails;
import com.fennolor.bi.computev3.realtime_user_tag.aggregate.RealtimeDeviceidOneCountry;
import com.fennolor.bi.computev3.realtime_user_tag.aggregate.RealtimeIpArea;
import com.fennolor.bi.computev3.realtime_user_tag.aggregate.RealtimeUseridOneCountry;
import com.fennolor.bi.computev3.realtime_user_tag.aggregate.UserCountryDetails;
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
 * 汇总型计算
 */
public class TaskManagerAggregate extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Filled once when the class is initialised, and its order is the run order, so the user and
     * device grouping tasks always come first.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new UserCountryDetails()); // 用户国家分组计算
        add(new DeviceCountryDetails());// 设备国家分组计算

        // The last three tasks join the list unless SQLBase.one_country is exactly the string
        // "false". The choice is made once, at class initialisation, and does not change from run
        // to run within the JVM.
        if (!SQLBase.one_country.equals("false")) {
            add(new RealtimeIpArea());
            add(new RealtimeUseridOneCountry());
            add(new RealtimeDeviceidOneCountry());
        }
    }};

    public static void main(String[] args) throws Exception {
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
