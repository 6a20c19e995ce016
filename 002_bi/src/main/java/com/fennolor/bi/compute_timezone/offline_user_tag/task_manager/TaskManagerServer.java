/*
 * Drives the server-package offline user and device tag jobs for one day, statement id and
 * timezone passed on the command line. A class-level list holds one instance per job. main
 * validates the arguments, then calls each job's selectAndInsertMysql with the first three
 * arguments in list order and logs how long each successful call took. An optional fourth argument
 * filters jobs by simple class name. exceptionHandleMode, inherited from TaskMangerBase, chooses
 * between stopping at the first failure and logging and continuing.
 */
package com.fennolor.bi.compute_timezone.offline_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.Device120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.Device180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.Device360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.Device60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.Device90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.DeviceFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.DeviceMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.DeviceSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.DeviceSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.DeviceThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.NewDevice;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.NewDeviceLTV;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.User120DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.User180DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.User360DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.User60DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.User90DayLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserDaPlaytime;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserFourteenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserMonthLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserNewUser;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserSecondLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserSevenLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserThirdLeft;
import com.fennolor.bi.compute_timezone.offline_user_tag.server.UserTotalCash;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Filled once by the anonymous subclass's initializer when the class loads. Its 25 entries run
     * in exactly this order, so the position of an add call decides when that job executes
     * relative to the others.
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
        // A null array or one with fewer than three elements is rejected before any job runs.
        if (null == args ||
                args.length < 3) {
            LOGGER.error("params error!");
            // 三个以上参数,默认走args[0], args[1], args[2],多一个args 3 当做任务类名过滤使用
            throw new ParamException(args);
        }

        // The day argument must give a non-null result from DateUtil.getDay. Otherwise the same
        // ParamException is thrown and no job runs.
        if (null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        // getTimeAndReset is called only on the success path, so skipped and failed jobs produce
        // no timing line of their own.
        TimeUtil time = new TimeUtil();

        for (SQLBase task : taskList) {
            // Prefixing args[3] with a dot means only a complete simple class name matches.
            // "Device90DayLeft" selects that one job, "90DayLeft" selects none, and every job is
            // then logged as skipped.
            if (args.length >= 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), time.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // Only a mode equal to THROW's type rethrows, ending main and leaving the
                // remaining jobs unrun. Any other mode logs the failure with every argument and
                // continues with the next job.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
