/*
 * Runs the per-platform real-time user tag computations for one day, one task at a time, each
 * writing its own results through selectAndInsertMysql. Which tasks exist is decided once, when
 * taskList is built at class load; the 30-day retention task joins only if ComputeUtil reports it
 * enabled. main validates the day and statement id, optionally runs just the task named by a third
 * argument, and, according to the inherited exceptionHandleMode, either aborts on the first
 * failure or logs it and continues.
 */
package com.fennolor.bi.compute.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeAddCashUser;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeCashAdd;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeDau;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeNewUser;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute.cover_user_tag.platform.UserRealTimeUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.ComputeUtil;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 平台实时用户标签统计
 */
public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The anonymous ArrayList subclass fills the list in its initializer; list order is execution
     * order, and the list is built only once per JVM.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new UserRealTimeAddCashUser());
            add(new UserRealTimeAddCashUserByHour());
            add(new UserRealTimeCashAdd());
            add(new UserRealTimeCashAddByHour());
            add(new UserRealTimeDau());
            add(new UserRealTimeNewUser());
            add(new UserRealTimeNewUserAddCashUserByHour());
            add(new UserRealTimeNewUserByHour());
            add(new UserRealTimeNewUserCashAddByHour());
            add(new UserRealTimeUserSecondLeft());
            add(new UserRealTimeUserThirdLeft());
            // 30上线了30日留存才统计
            if (new ComputeUtil().country30Left()) {
                // Added last and only when country30Left() returns true at class load; a later
                // change to that setting takes effect only in a new process.
                add(new UserRealTimeUserDaysLeft());
            }
        }
    };

    public static void main(String[] args) throws Exception {
        // Both a parseable day in args[0] and a statement id in args[1] are required. The null
        // check short-circuits before args.length is read.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // Only exactly three arguments enable the filter. Matching on '.' plus args[2] avoids
            // suffix hits, so "Dau" selects nothing while "UserRealTimeDau" selects one task.
            if (args.length == 3 && !task.getClass().getName().endsWith('.' + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1]);
                // Logged only on success; the day and statement id are repeated so each timing
                // line can be traced to its run.
                LOGGER.info("{} useTime: {}, day={}, statementId={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    // Rethrowing leaves every later task in the list unrun for this day.
                    throw e;
                }
                // Reached for any mode other than THROW, including a null mode; the full argument
                // array is logged with the stack trace.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
