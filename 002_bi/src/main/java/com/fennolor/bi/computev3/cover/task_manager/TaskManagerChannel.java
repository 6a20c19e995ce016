/*
 * Runs the channel-level calculations: a fixed list of twenty-six SQLBase tasks from the channel
 * package, executed in list order with one shared day, statementId and timezone. Each task does
 * its own querying and MySQL writing inside selectAndInsertMysql. This class only checks the
 * arguments, filters by an optional class name, times each task and applies the inherited
 * exceptionHandleMode. The simple names also occur in the server, platform and all packages, but
 * the imports bind each entry here to the channel version.
 */
package com.fennolor.bi.computev3.cover.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover.channel.RealTimeAddCashUser;
import com.fennolor.bi.computev3.cover.channel.RealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeCashAdd;
import com.fennolor.bi.computev3.cover.channel.RealTimeCashAddByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeDad;
import com.fennolor.bi.computev3.cover.channel.RealTimeDau;
import com.fennolor.bi.computev3.cover.channel.RealTimeDauTotalByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeDeviceSecondLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeDeviceSevenLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeDeviceThirdLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeLTV;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewDevice;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewDeviceAddCashDeviceByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewRole;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewUser;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewUserByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewUserCashAddByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.computev3.cover.channel.RealTimeSteplogreport;
import com.fennolor.bi.computev3.cover.channel.RealTimeUserDaysLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeUserSecondLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeUserSecondLeftByHour;
import com.fennolor.bi.computev3.cover.channel.RealTimeUserSevenLeft;
import com.fennolor.bi.computev3.cover.channel.RealTimeUserThirdLeft;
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
 * All logic sits in main; exceptionHandleMode comes from TaskMangerBase and is shared with the
 * other managers.
 */
public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * List order is run order, so under THROW mode a failure in an early entry such as
     * RealTimeAddCashUser stops every later entry for that call.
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
            add(new RealTimeSteplogreport());
            add(new RealTimeNewDevice());
            add(new RealTimeUserSecondLeftByHour());
            add(new RealTimeOnlineNumByQuantum());
            add(new RealTimeNewUserRolecreateByHour());
            add(new RealTimeUserSecondLeft());
            add(new RealTimeUserThirdLeft());
            add(new RealTimeNewRole());
            add(new RealTimeLTV());
            add(new RealTimeUserDaysLeft());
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
        // Validation happens before the timer starts and before any task runs.
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        // The timer is reset each time a success is logged, so each logged useTime runs from the
        // previous success or from here.
        TimeUtil timer = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // The filter applies only with exactly four arguments; "RealTimeUserSecondLeft"
            // selects that class but not RealTimeUserSecondLeftByHour, because the name must end
            // with "." plus the argument.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timer.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // exceptionHandleMode is compared through THROW's type, so a null mode falls to
                // the logging branch.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                } else {
                    // The class name and full arguments are logged so a single failed task can be
                    // rerun by passing its simple name as the fourth argument.
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }
}
