/*
 * Runs the real-time metric jobs from the cover_user_tag.server package for one day, statement id
 * and timezone passed as arguments. Jobs come from a static list assembled once at class load,
 * with the days-left job added only when ComputeUtil's country30Left returns true. main validates
 * the input, then visits the jobs in list order, calling selectAndInsertMysql with the same three
 * values. A fourth argument can restrict the run to one job, and exceptionHandleMode from the base
 * class decides whether a failure stops the loop.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeDau;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.server.UserRealTimeUserThirdLeft;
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
 * 时区-全端区服实时指标
 */
public class TaskManagerServer extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Order of the adds is the run order; the anonymous subclass's initializer executes them, and
     * the condition, when the class is first loaded.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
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
        // Read only at class load, so every call to main in the same process sees the same
        // decision about the days-left job.
        if (new ComputeUtil().country30Left()) {
            add(new UserRealTimeUserDaysLeft());
        }
    }};

    /**
     * Takes the day, statement id and timezone positionally, plus an optional job simple name as
     * the fourth argument.
     */
    public static void main(String[] args) throws Exception {
        // Guards every job: a null array, fewer than three arguments, or an unparseable day makes
        // DateUtil-based validation fail and ParamException is thrown.
        if (null == args
                || args.length < 3
                || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // Reset only after a job completes, so a logged useTime can include the time spent on
        // earlier skipped or failed jobs.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // With exactly four arguments, only the job whose fully qualified name ends in "." +
            // args[3] runs; "UserRealTimeUserThirdLeft" selects server.UserRealTimeUserThirdLeft,
            // while a partial name such as "ThirdLeft" selects nothing.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // THROW mode ends the run at the first failing job; any other value logs the class
                // and arguments and moves on to the next job.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
