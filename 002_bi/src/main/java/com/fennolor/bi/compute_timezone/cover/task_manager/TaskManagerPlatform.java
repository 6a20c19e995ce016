/*
 * Runs the platform-level report tasks: seventeen SQLBase instances from the platform package,
 * executed in list order for one day, statement id and timezone. main validates the arguments,
 * optionally restricts the run to one task by simple class name, and logs each task's duration
 * from one shared TimeUtil. Whether a failed task ends the run or is only logged depends on the
 * inherited exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeDau;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeDauTotalByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeSteplogreport;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.cover.platform.RealTimeUserThirdLeft;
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
 * 平台项目的任务管理器
 *
 */
public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

//    装入任务类的列表
    private static List<SQLBase> taskList = new ArrayList<SQLBase>(){{
        // Filled once by double-brace initialization in an anonymous ArrayList subclass; the list
        // order is the execution order.
        add(new RealTimeAddCashUser());
        add(new RealTimeAddCashUserByHour());
        add(new RealTimeCashAdd());
        add(new RealTimeCashAddByHour());
        add(new RealTimeDau());
        add(new RealTimeDauTotalByHour());
        add(new RealTimeNewUser());
        add(new RealTimeNewUserAddCashUserByHour());
        add(new RealTimeNewUserByHour());
        add(new RealTimeNewUserCashAddByHour());
        add(new RealTimeSteplogreport());
        add(new RealTimeNewDevice());
        add(new RealTimeUserSecondLeftByHour());

        add(new RealTimeOnlineNumByQuantum());

        add(new RealTimeNewUserRolecreateByHour());
        add(new RealTimeUserSecondLeft());
        add(new RealTimeUserThirdLeft());

    }};

    public static void main(String[] args) throws Exception {

        // Requires day, statementId and timezone, in that order, with a parseable day. A missing
        // argument or bad day is logged and raises ParamException before any task runs.
        if(null == args || args.length < 3 || null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // With exactly four arguments, only tasks whose full class name ends in "." plus the
            // fourth argument run, so "RealTimeNewUser" does not also pick RealTimeNewUserByHour.
            // Any other count runs the whole list.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // getTimeAndReset runs only after a successful task, so the reported time includes
                // any skipped or failed tasks since the previous success.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // THROW mode rethrows and the rest of the list is abandoned; in any other mode the
                // error is logged with the arguments and the loop continues.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
