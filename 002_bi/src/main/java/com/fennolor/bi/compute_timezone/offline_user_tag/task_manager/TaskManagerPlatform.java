/*
 * Runs the platform-package versions of the offline user and device tag jobs for a day, statement
 * id and timezone taken from the command line. After the argument checks, main iterates a static
 * list of job instances in the order they were added and calls selectAndInsertMysql on each with
 * the first three arguments. A fourth argument, when present, restricts the run to jobs whose
 * simple class name equals it. Whether a failing job aborts the rest depends on the
 * exceptionHandleMode field inherited from TaskMangerBase.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.Device90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.DeviceFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.DeviceMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.DeviceSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.DeviceSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.DeviceThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.NewDevice;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.NewDeviceLTV;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.User120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.User180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.User360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.User60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.User90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserDaPlaytime;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserNewUser;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.platform.UserTotalCash;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerPlatform extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * The anonymous subclass's initializer fills the list once, at class load, with 25 jobs.
     * Iteration follows this order, so User180DayLeft and User360DayLeft run after all device
     * jobs, not beside the other user retention jobs.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new UserDaPlaytime());
        add(new UserNewUser());
        add(new UserTotalCash());
        add(new UserSecondLeft());
        add(new UserThirdLeft());
        add(new UserSevenLeft());
        add(new UserFourteenLeft());
        add(new UserMonthLeft());
        add(new User60DayLeft());
        add(new User90DayLeft());
        add(new User120DayLeft());


        add(new DeviceSecondLeft());
        add(new DeviceThirdLeft());
        add(new DeviceSevenLeft());
        add(new DeviceFourteenLeft());
        add(new DeviceMonthLeft());
        add(new Device60DayLeft());
        add(new Device90DayLeft());
        add(new Device120DayLeft());
        add(new Device180DayLeft());
        add(new Device360DayLeft());
        add(new User180DayLeft());
        add(new User360DayLeft());
        add(new NewDevice());
        add(new NewDeviceLTV());


    }};



    public static void main(String[] args) throws Exception {
        // Fewer than three arguments, or none, stops the run before any job touches the database.
        if (null == args ||
                args.length < 3) {
            LOGGER.error("params error!");
            // 三个以上参数,默认走args[0], args[1], args[2],多一个args 3 当做任务类名过滤使用
            throw new ParamException(args);
        }

        // A first argument for which DateUtil.getDay returns null raises the same ParamException
        // as a missing argument.
        if (null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // One timer spans the whole loop and is read only after a successful job, so a failed or
        // skipped job does not get a useTime line.
        TimeUtil time = new TimeUtil();

        for (SQLBase task : taskList) {
            // Matching uses the fully qualified name ending in "." plus args[3]. "NewDevice"
            // selects the NewDevice job but not NewDeviceLTV, and a name that matches no class
            // skips every job.
            if (args.length >= 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), time.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // If the mode equals THROW's type, the exception leaves main and no later job
                // runs. With any other mode the failure is logged with all arguments and the next
                // job still runs.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
