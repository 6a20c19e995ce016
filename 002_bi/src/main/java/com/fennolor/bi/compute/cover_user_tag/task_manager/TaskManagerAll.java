/*
 * Runs the nationwide real-time user tag computations for one day, one after another, each through
 * its own selectAndInsertMysql call. The static taskList fixes which computations exist and the
 * order they run in. main validates the arguments, then walks that list, optionally narrowing it
 * to a single task by simple class name. A failing task either aborts the whole run or is logged
 * and skipped, depending on the exceptionHandleMode inherited from TaskMangerBase.
 */
package com.fennolor.bi.compute.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeAddCashUser;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeCashAdd;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeDau;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeNewUser;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute.cover_user_tag.all.UserRealTimeUserThirdLeft;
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
 * 全国的实时用户标签统计
 */
public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Built once when the class loads, by the initializer of an anonymous ArrayList subclass; the
     * order of the add calls is the order the tasks run in.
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
                // country30Left() is asked only once, during class loading, so whether 30-day
                // retention runs is fixed for the life of the JVM rather than checked per day.
                add(new UserRealTimeUserDaysLeft());
            }
        }
    };

    public static void main(String[] args) throws Exception {
        // args[0] is the day and must parse through DateUtil.getDay; args[1] is passed on as the
        // statement id. The null check comes first so args.length is never read on a null array.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // With exactly three arguments, args[2] keeps only tasks whose class name ends in '.'
            // plus that value, so it must be a whole simple name: UserRealTimeDau matches, Dau
            // does not. With four or more arguments nothing is filtered.
            if (args.length == 3 && !task.getClass().getName().endsWith('.' + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // If the mode is null this comparison is false, so the failure is only logged and
                // the loop moves on; only the THROW mode stops the remaining tasks.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
