/*
 * Runs the per-channel real-time user tag computations for one day, handing each task the day and
 * statement id from the command line. The static taskList holds eleven tasks in a fixed order.
 * Unlike the other managers in this package, it never adds a 30-day retention task, so no runtime
 * flag is consulted. main checks the arguments, optionally restricts the run to one task by simple
 * class name, and logs the time of each successful task.
 */
package com.fennolor.bi.compute.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeAddCashUser;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeCashAdd;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeDau;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeNewUser;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute.cover_user_tag.channel.UserRealTimeUserThirdLeft;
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
 * 渠道实时用户标签统计
 */
public class TaskManagerChannel extends TaskMangerBase {
    /**
     * Shares the logger name "manager" with the other task managers, so all their output goes to
     * one log category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Filled once at class load by an anonymous ArrayList subclass initializer; tasks run in the
     * order they are added.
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
            // 渠道不包含30日留存
        }
    };

    public static void main(String[] args) throws Exception {
        // The day in args[0] must be recognised by DateUtil.getDay and a statement id must follow;
        // otherwise the run stops before any task executes.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // One TimeUtil serves the whole loop rather than one per task.
        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // The filter applies only when there are exactly three arguments; the '.' prefix means
            // args[2] must match a full simple class name, e.g. UserRealTimeCashAdd but not
            // CashAdd.
            if (args.length == 3 && !task.getClass().getName().endsWith('.' + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1]);
                // getTimeAndReset is reached only after a task succeeds; skipped and failed tasks
                // never call it.
                LOGGER.info("{} useTime: {}, day={}, statementId={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // Under THROW the exception leaves main and later tasks in the list do not run;
                // any other mode, null included, logs the failure and continues.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
