/*
 * Runs the per-channel computation tasks for one day from the command line. The static task list
 * fixes both which tasks exist and the order they run in. main validates the day argument,
 * optionally filters by class name, and calls selectAndInsertMysql on each task with the day,
 * statement id and timezone. Failures either stop the run or are logged, depending on the
 * inherited exceptionHandleMode.
 */
package com.fennolor.bi.computev3.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryCashAdd;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDad;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDau;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDeviceDaysLeft;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewDevice;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUser;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryUserThirdLeft;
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
 * 渠道计算
 */
public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Built once at class initialisation with double-brace syntax, so the condition inside it is
     * evaluated only once per JVM. Tasks run in insertion order: the user tasks first, then the
     * device tasks, ending with DeviceSecondLeft and DeviceThirdLeft.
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

        // 渠道 留存计算
        if (new ComputeUtil().country30Left()) {
            // Included only if ComputeUtil().country30Left() returned true when the list was
            // built. Only the device-based DaysLeft task is added here.
            add(new RealTimeCountryDeviceDaysLeft());
        }
        add(new RealTimeCountryAddCashDevice());
        add(new RealTimeCountryDad());
        add(new RealTimeCountryNewDevice());

        // 新增留存
        add(new RealTimeCountryDeviceSecondLeft());
        add(new RealTimeCountryDeviceThirdLeft());
    }};

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil tu = new TimeUtil();
        for (SQLBase task : taskList) {
            // With exactly four arguments, only the task whose fully qualified name ends in "."
            // plus args[3] runs. For example, "RealTimeCountryDau" matches
            // com.fennolor.bi.computev3.realtime_user_tag.channel.RealTimeCountryDau, but
            // "CountryDau" matches nothing because the dot must come right before it. Every other
            // task is logged as skipped. With three, five or more arguments, no filtering happens.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), tu.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // A rethrow here ends main with that exception and leaves the rest of the list
                // unprocessed.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }
}
