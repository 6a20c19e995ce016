/*
 * Runs a one-day batch of server-package SQLBase jobs in a fixed order, each computing a result
 * and writing it to MySQL through selectAndInsertMysql. The task list is a static field filled
 * when the class initialises, and two of its jobs are added only if ComputeUtil.country30Left()
 * holds at that time. main rejects bad arguments with ParamException, can keep just the job whose
 * simple class name is the fourth argument, and logs each success with its elapsed time and the
 * three arguments. A job failure is rethrown or logged according to the exceptionHandleMode
 * inherited from TaskMangerBase.
 */
package com.fennolor.bi.computev3.cover_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeDad;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeDeviceDaysLeft;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeDeviceSecondLeft;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeDeviceThirdLeft;
import com.fennolor.bi.computev3.cover_user_tag.server.RealTimeNewDevice;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeAddCashUser;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeAddCashUserByHour;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeCashAdd;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeCashAddByHour;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeDau;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeNewUser;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeNewUserByHour;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeNewUserCashAddByHour;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeUserDaysLeft;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeUserSecondLeft;
import com.fennolor.bi.computev3.cover_user_tag.server.UserRealTimeUserThirdLeft;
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

public class TaskManagerServer extends TaskMangerBase {

    /**
     * The logger is looked up by the name "manager" rather than by class, so this class logs
     * through the same named logger as any other caller that uses that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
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

            ComputeUtil computeUtil = new ComputeUtil();
            // The check sits between the fixed adds, so when it holds, the two jobs run after
            // UserRealTimeUserThirdLeft and before RealTimeAddCashDevice. When it fails, the list
            // stays two entries shorter for as long as the class stays loaded.
            if (computeUtil.country30Left()) {
                add(new UserRealTimeUserDaysLeft());
                add(new RealTimeDeviceDaysLeft());
            }

            add(new RealTimeAddCashDevice());
            add(new RealTimeDad());
            add(new RealTimeDeviceSecondLeft());
            add(new RealTimeDeviceThirdLeft());
            add(new RealTimeNewDevice());
        }
    };

    public static void main(String[] args) throws Exception {
        if (null == args || args.length < 3 || null == DateUtil.getDay(args[0])) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // A suffix match on "." plus the argument means a partial name such as "NewUser"
            // selects nothing. "UserRealTimeNewUser" selects exactly that class and not
            // UserRealTimeNewUserByHour, whose name ends differently.
            if (args.length == 4 && !sqlBase.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(),
                        timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    // In THROW mode the exception leaves main at once, so jobs later in the list
                    // are not attempted. Otherwise the error is logged with the full argument
                    // array and the loop moves on to the next job.
                    throw e;
                } else {
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }
        }
    }

}
