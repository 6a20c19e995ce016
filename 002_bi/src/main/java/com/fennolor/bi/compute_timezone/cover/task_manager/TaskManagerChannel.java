/*
 * Drives the channel-level report tasks: twenty SQLBase instances from the channel package, run in
 * list order for one day, statement id and timezone. Besides the common reports, the list holds
 * RealTimeNewRole, RealTimeLTV and RealTimeUserDaysLeft. main validates the arguments, optionally
 * runs just one task chosen by simple class name, and logs each task's elapsed time from a shared
 * TimeUtil. The inherited exceptionHandleMode decides whether a failure stops the run or is only
 * logged.
 */
package com.fennolor.bi.compute_timezone.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeDau;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeDauTotalByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeLTV;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewRole;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeSteplogreport;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeUserDaysLeft;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.cover.channel.RealTimeUserThirdLeft;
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
 * 渠道数据的任务管理器
 *
 */
public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

//    装入任务类的列表
    private static List<SQLBase> taskList = new ArrayList<SQLBase>(){{
        // Built by double-brace initialization as the class loads; each task object is created
        // once and kept in this static list, and its position sets when it runs.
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

        // Added after the retention tasks, so with no filter these last three run only once all
        // earlier tasks have finished or failed.
        add(new RealTimeNewRole());

        add(new RealTimeLTV());
        add(new RealTimeUserDaysLeft());

    }};

    public static void main(String[] args) throws Exception {

        // Needs at least day, statementId and timezone, with a day DateUtil can parse; otherwise
        // the error is logged and ParamException is thrown before any task runs.
        if(null == args || args.length < 3 || null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // A fourth argument names one task; a class runs only if its full name ends in "."
            // plus that name, e.g. "RealTimeLTV". With any other argument count there is no
            // filtering.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // The timer is reset only here, after a success, so a logged time also includes
                // the time of skipped or failed tasks since the last reset.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // THROW mode rethrows and ends the loop; otherwise the failure and the arguments
                // are logged and the next task starts.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
