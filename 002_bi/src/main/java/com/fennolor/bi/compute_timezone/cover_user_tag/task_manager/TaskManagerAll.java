/*
 * Runs the real-time metric jobs from the cover_user_tag.all package for one day, statement id and
 * timezone given on the command line. The static task list is built when the class loads, and main
 * walks it in order, handing the same three arguments to each job's selectAndInsertMysql. An
 * optional fourth argument narrows the run to the single job whose simple class name matches it. A
 * failing job either stops the run or is logged and passed over, depending on the inherited
 * exceptionHandleMode.
 */
package com.fennolor.bi.compute_timezone.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeDau;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeUserDaysLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover_user_tag.all.UserRealTimeUserThirdLeft;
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
 * 时区-全端融合实时指标
 */
public class TaskManagerAll extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * List order is execution order. The anonymous ArrayList subclass runs these adds, and the
     * condition below, in its initializer when the class loads.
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
        // Evaluated once per process, so the days-left job is either present for every run of main
        // or absent for all of them.
        if (new ComputeUtil().country30Left()) {
            add(new UserRealTimeUserDaysLeft());
        }
    }};

    /**
     * args[0] is the day, args[1] the statement id, args[2] the timezone, and an optional args[3]
     * is a job's simple class name.
     */
    public static void main(String[] args) throws Exception {
        // Nothing runs unless there are at least three arguments and DateUtil.getDay parses the
        // day to a non-null value; otherwise ParamException is thrown.
        if (null == args
                || args.length < 3
                || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // One timer spans the loop and is reset only after a successful job, so time spent on a
        // skipped or failed job is added to the next logged useTime.
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // The filter applies only with exactly four arguments. The leading dot forces a whole
            // simple-name match: "UserRealTimeDau" selects only the all.UserRealTimeDau job, while
            // "Dau" matches nothing, so every job is skipped.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode the first failure leaves main and later jobs never run; any other
                // mode value falls through to logging, and the loop goes on.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
