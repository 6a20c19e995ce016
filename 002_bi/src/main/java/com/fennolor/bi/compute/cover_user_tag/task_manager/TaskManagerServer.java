/*
 * Runs the per-server real-time user tag computations for one day, sequentially, each task
 * receiving the day and statement id from the command line. taskList is assembled once at class
 * load, with the 30-day retention task appended only when ComputeUtil enables it. main rejects bad
 * arguments before any task starts. It then iterates the list, skipping tasks that do not match an
 * optional class-name filter and timing each success. The inherited exceptionHandleMode decides
 * whether a failure aborts the run or is merely logged.
 */
package com.fennolor.bi.compute.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeAddCashUser;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeCashAdd;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeDau;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeNewUser;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute.cover_user_tag.server.UserRealTimeUserThirdLeft;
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
 * 服务器实时用户标签统计
 */
public class TaskManagerServer extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Filled once at class load by an anonymous ArrayList subclass initializer; the add order
     * below is the order tasks run each time main is called.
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
                // country30Left() is evaluated once here, so the decision holds for the whole
                // process.
                add(new UserRealTimeUserDaysLeft());
            }
        }
    };

    public static void main(String[] args) throws Exception {
        // args[0] must be a day DateUtil.getDay can parse and args[1] the statement id; null args,
        // a single argument or an unparseable day all end in ParamException.
        if (null == args || args.length < 2 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase task : taskList) {
            // A third argument limits the run to the task whose simple class name equals it; the
            // '.' prefix prevents partial names from matching. With four or more arguments the
            // filter is ignored.
            if (args.length == 3 && !task.getClass().getName().endsWith('.' + args[2])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1]);
                // The useTime comes from getTimeAndReset, which only successful tasks reach.
                LOGGER.info("{} useTime: {}, day={}, statementId={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1]);
            } catch (Exception e) {
                // With THROW the first failure propagates out of main; otherwise, including when
                // the mode is null, execution continues with the next task.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                // Arrays.toString puts every argument, including an optional filter, into the
                // error line alongside the stack trace.
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
