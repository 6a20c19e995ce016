/*
 * Drives the real-time metric jobs from the cover_user_tag.platform package for a given day,
 * statement id and timezone. A static list, filled when the class loads, fixes which jobs exist
 * and in what order. The days-left job joins that list only if ComputeUtil reports country30Left.
 * main checks the arguments, optionally keeps just the one job named by a fourth argument, and
 * calls selectAndInsertMysql on each remaining job, either rethrowing or logging failures as
 * exceptionHandleMode dictates.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeDau;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.platform.UserRealTimeUserThirdLeft;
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
 * 时区-全端平台实时指标
 */
public class TaskManagerPlatform extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Built in the initializer of an anonymous ArrayList subclass, so the whole list, including
     * the conditional entry, is fixed at class initialization.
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
        // The check runs only once, at class load, so the days-left job's presence cannot change
        // between runs within one process.
        if (new ComputeUtil().country30Left()) {
            add(new UserRealTimeUserDaysLeft());
        }
    }};

    /**
     * Positional inputs: day, statement id, timezone, and an optional simple class name that
     * selects one job.
     */
    public static void main(String[] args) throws Exception {

        // Fails fast with ParamException if fewer than three arguments arrive or the day string
        // does not parse through DateUtil.getDay.
        if (null == args
                || args.length < 3
                || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // Shared across all jobs; because only a successful job calls getTimeAndReset, a failure's
        // duration is folded into the next success's useTime.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // Applies only when exactly four arguments are given. Matching "." plus the name
            // against the fully qualified class name means "UserRealTimeUserSecondLeft" picks
            // platform.UserRealTimeUserSecondLeft and nothing else.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode, the first exception propagates and the remaining platform jobs
                // are abandoned; in any other mode it is logged, and iteration continues.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
