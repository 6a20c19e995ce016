/*
 * Runs the real-time metric jobs from the cover_user_tag.channel package for one day, statement id
 * and timezone. Eleven jobs are registered unconditionally in a static list at class load, and
 * this list has no days-left entry. main validates the arguments, then calls selectAndInsertMysql
 * on each job in list order with the same day, statement id and timezone. It can be limited to one
 * job by simple class name, and it either aborts or continues after a failure, according to
 * exceptionHandleMode from TaskMangerBase.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeDau;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.channel.UserRealTimeUserThirdLeft;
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
 * 时区-全端渠道分包实时指标
 */
public class TaskManagerChannel extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Jobs execute in the order they are added here, and all eleven run when no fourth argument is
     * given.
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
    }};

    /**
     * Arguments are read positionally as day, statement id, timezone, and an optional job simple
     * name.
     */
    public static void main(String[] args) throws Exception {

        // A null or short argument array, or a day that DateUtil.getDay cannot parse, is rejected
        // before any SQL job starts.
        if (null == args
                || args.length < 3
                || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // The timer is reset only by a completed job, so each logged useTime also covers any
        // skipped or failed jobs since the last success.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // Only an argument count of exactly four enables filtering; "." + args[3] must match
            // the end of the fully qualified name, for example "UserRealTimeCashAdd" matches
            // channel.UserRealTimeCashAdd but not UserRealTimeCashAddByHour.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // When the mode equals THROW's type, the exception ends the whole run; otherwise
                // it is logged with the arguments, and the next job still runs.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
