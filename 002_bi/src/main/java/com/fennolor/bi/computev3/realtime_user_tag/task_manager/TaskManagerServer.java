/*
 * Entry point for per-server computation of one day. main checks that a day, statement id and
 * timezone were given, then runs every task of the static list in order through
 * selectAndInsertMysql. A fourth argument can limit the run to one named task. The exception mode
 * inherited from TaskMangerBase decides whether the first failure propagates out of main or is
 * logged so the remaining tasks still run.
 */
package com.fennolor.bi.computev3.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryCashAdd;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryDad;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryDau;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryNewDevice;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryNewUser;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryUserDaysLeft;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev3.realtime_user_tag.server.RealTimeCountryUserThirdLeft;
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
 按服务器计算 入口
 */
public class TaskManagerServer extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Populated once during class initialisation, and insertion order is run order. The user-based
     * tasks therefore finish before the device-based ones, and DeviceSecondLeft and
     * DeviceThirdLeft always run last.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeCountryAddCashUser());
        add(new RealTimeCountryAddCashUserByHour());
        add(new RealTimeCountryCashAdd());
        add(new RealTimeCountryCashAddByHour());
        add(new RealTimeCountryDau());
        add(new RealTimeCountryNewUser());
        add(new RealTimeCountryNewUserAddCashUserByHour());
        add(new RealTimeCountryNewUserByHour());
        add(new RealTimeCountryNewUserCashAddByHour());
        add(new RealTimeCountryUserSecondLeft());
        add(new RealTimeCountryUserThirdLeft());

        // 服务器 留存计算
        if (new ComputeUtil().country30Left()) {
            // This task and the next are added only if ComputeUtil().country30Left() returned true
            // during class initialisation. The answer is read once then, not on each call to main.
            add(new RealTimeCountryUserDaysLeft());
            add(new RealTimeCountryDeviceDaysLeft());
        }
        add(new RealTimeCountryAddCashDevice());
        add(new RealTimeCountryDad());
        add(new RealTimeCountryNewDevice());

        // 新增留存计算
        add(new RealTimeCountryDeviceSecondLeft());
        add(new RealTimeCountryDeviceThirdLeft());
    }};

    public static void main(String[] args) throws Exception {
        // Fails fast with a ParamException before any task runs, so a day string that
        // DateUtil.getDay cannot turn into a value never reaches a task.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil tu = new TimeUtil();
        for (SQLBase task : taskList) {
            // Passing RealTimeCountryNewUser as the fourth argument runs only the server-package
            // RealTimeCountryNewUser. RealTimeCountryNewUserByHour is skipped because its name
            // does not end with ".RealTimeCountryNewUser".
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // Rethrowing ends the loop at once. Otherwise the class name, the full argument
                // list and the error are logged, and the next task runs.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
