/*
 * Runs a fixed batch of offline user and device tag jobs from the offline_user_tag.all package for
 * one day, statement id and timezone given on the command line. main checks the arguments, then
 * walks a static job list in insertion order and passes the same three values to each job's
 * selectAndInsertMysql. An optional fourth argument limits the run to one class name. The
 * inherited exceptionHandleMode decides whether a failure stops the batch or is only logged.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.Device120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.Device180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.Device360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.Device60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.Device90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.DeviceFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.DeviceMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.DeviceSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.DeviceSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.DeviceThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.NewDevice;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.NewDeviceLTV;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.User120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.User180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.User360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.User60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.User90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserDaPlaytime;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserNewUser;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.all.UserTotalCash;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAll extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * List order is run order, so moving an add call changes when that job runs. The 25 instances
     * are created once, at class load, by this anonymous subclass's initializer, and the capacity
     * of 128 only presizes the storage.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>(128) {{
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
        // A null or short argument array fails before any job runs, so nothing is written.
        if (null == args ||
                args.length < 3) {
            LOGGER.error("params error!");
            // 三个以上参数,默认走args[0], args[1], args[2],多一个args 3 当做任务类名过滤使用
            throw new ParamException(args);
        }

        // A first argument for which DateUtil.getDay returns null is rejected the same way, again
        // before any job starts.
        if (null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // getTimeAndReset is reached only after a job succeeds, so skipped and failed jobs get no
        // timing line of their own.
        TimeUtil time = new TimeUtil();

        for (SQLBase task : taskList) {
            // The leading dot forces a whole simple-name match. "UserSevenLeft" selects only the
            // all.UserSevenLeft job, while "SevenLeft" matches nothing, so every job is skipped.
            if (args.length >= 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), time.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // Only a mode equal to THROW's type rethrows, which ends main and leaves the later
                // jobs unrun. Otherwise the error is logged with the full argument array and the
                // loop moves on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
