/*
 * Runs the server-level calculations: twenty-three SQLBase tasks from the server package,
 * including RealTimeUserThirdLeft, executed in list order with one shared day, statementId and
 * timezone. Each task queries and writes MySQL inside selectAndInsertMysql, so a statementId or
 * timezone one task rejects fails only that task unless THROW mode is set. An optional fourth
 * argument restricts the run to one class, and the inherited exceptionHandleMode decides between
 * aborting and logging on failure.
 */
package com.fennolor.bi.computev3.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover.server.RealTimeAddCashUser;
import com.fennolor.bi.computev3.cover.server.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeCashAdd;
import com.fennolor.bi.computev3.cover.server.RealTimeCashAddByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeDad;
import com.fennolor.bi.computev3.cover.server.RealTimeDau;
import com.fennolor.bi.computev3.cover.server.RealTimeDauTotalByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeDeviceSecondLeft;
import com.fennolor.bi.computev3.cover.server.RealTimeDeviceSevenLeft;
import com.fennolor.bi.computev3.cover.server.RealTimeDeviceThirdLeft;
import com.fennolor.bi.computev3.cover.server.RealTimeDistinctNewUser;
import com.fennolor.bi.computev3.cover.server.RealTimeNewDevice;
import com.fennolor.bi.computev3.cover.server.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeNewUser;
import com.fennolor.bi.computev3.cover.server.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeNewUserByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.computev3.cover.server.RealTimeUserSecondLeft;
import com.fennolor.bi.computev3.cover.server.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev3.cover.server.RealTimeUserSevenLeft;
import com.fennolor.bi.computev3.cover.server.RealTimeUserThirdLeft;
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
     * Instances are built once at class load and reused; RealTimeUserSecondLeft,
     * RealTimeUserThirdLeft and RealTimeUserSevenLeft run in that order after the hourly and
     * new-user tasks.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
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
            add(new RealTimeUserThirdLeft());
            add(new RealTimeUserSevenLeft());
            add(new RealTimeDad());
            add(new RealTimeNewDeviceAddCashDeviceByHour());
            add(new RealTimeDeviceSecondLeft());
            add(new RealTimeDeviceThirdLeft());
            add(new RealTimeDeviceSevenLeft());
        }
    };

    //args 1:3 ： yyyy-MM-dd statementId timezone
    //args 1:4 ： yyyy-MM-dd statementId timezone className
    public static void main(String[] args) throws Exception {
        // Stricter than the main method of RealTimeUserThirdLeft, which returns silently on bad
        // input: here fewer than three arguments or an unparseable day is logged and thrown as
        // ParamException.
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // Reset on each logged success, so a useTime covers the work since the previous success.
        TimeUtil timer = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // Only exactly four arguments apply the filter; "RealTimeUserThirdLeft" matches only
            // that class, because the name must end with a dot plus the argument.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                // Every task gets the raw arguments; RealTimeUserThirdLeft, for one, normalizes
                // the timezone itself.
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timer.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // With THROW the first exception propagates out of main, so later tasks in the
                // list do not run for this call.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                } else {
                    // Other modes log the class name and full arguments and continue with the next
                    // task.
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
