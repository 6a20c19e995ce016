/*
 * Runs the per-server report tasks: seventeen SQLBase instances from the server package, including
 * RealTimeDistinctNewUser and the server-level RealTimeUserThirdLeft. They run in list order for
 * one day, statement id and timezone. main validates the arguments, can limit the run to one task
 * by simple class name, and logs per-task durations from a shared TimeUtil. The inherited
 * exceptionHandleMode chooses between stopping at the first failure and logging it and continuing.
 */
package com.fennolor.bi.compute_timezone.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeDau;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeDauTotalByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeDistinctNewUser;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewUserByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeUserSecondLeft;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.compute_timezone.cover.server.RealTimeUserThirdLeft;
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
 * 根据服的数据进行统计
 *
 */
public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

//    装入任务类的列表
    private static List<SQLBase> taskList = new ArrayList<SQLBase>(){{
        // Created once by double-brace initialization when the class loads; tasks run in exactly
        // this order.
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

        add(new RealTimeOnlineNumByQuantum());

        add(new RealTimeNewDevice());
        add(new RealTimeDistinctNewUser());

        add(new RealTimeUserSecondLeftByHour());

        add(new RealTimeNewUserRolecreateByHour());
        add(new RealTimeUserSecondLeft());
        // Last in the list, so without a filter it runs after every other server task; to run it
        // alone, pass "RealTimeUserThirdLeft" as the fourth argument.
        add(new RealTimeUserThirdLeft());
    }};

    public static void main(String[] args) throws Exception {

        // At least three arguments and a day DateUtil can parse are required; otherwise the error
        // is logged and ParamException is thrown before any task runs.
        if(null == args || args.length < 3 || null == DateUtil.getDay(args[0])){
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {
            // Only an argument list of exactly four turns filtering on. The "." prefix keeps
            // "RealTimeNewUser" from also matching RealTimeDistinctNewUser.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // The shared timer resets only after a success, so a reported time also covers
                // skipped or failed tasks since the previous success.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // In THROW mode the exception leaves main and the remaining tasks do not run;
                // otherwise the failure is logged and the next task starts.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
