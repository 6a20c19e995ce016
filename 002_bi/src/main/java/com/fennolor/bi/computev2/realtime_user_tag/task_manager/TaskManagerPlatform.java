/*
 * Runs the realtime country tasks from the platform package for one day, each in turn. A static
 * list, built once at class load, fixes which tasks exist and their order. Main checks the
 * arguments, applies an optional single-task filter from the fourth argument, and calls
 * selectAndInsertMysql on each remaining task with day, statement id and timezone. The
 * exceptionHandleMode inherited from TaskMangerBase chooses between rethrowing a task's exception
 * and logging it.
 */
package com.fennolor.bi.computev2.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryCashAdd;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDad;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDau;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryNewDevice;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryNewUser;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.platform.RealTimeCountryUserThirdLeft;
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

public class TaskManagerPlatform extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Insertion order is execution order. There are sixteen tasks with the SecondLeft and
     * ThirdLeft group and twelve without it.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeCountryAddCashUser());
            add(new RealTimeCountryAddCashUserByHour());
            add(new RealTimeCountryCashAdd());
            add(new RealTimeCountryCashAddByHour());
            add(new RealTimeCountryDau());
            add(new RealTimeCountryNewUser());
            add(new RealTimeCountryNewUserAddCashUserByHour());
            add(new RealTimeCountryNewUserByHour());
            add(new RealTimeCountryNewUserCashAddByHour());
            // Here the device SecondLeft and ThirdLeft tasks come before the user ones. All four
            // are added only when country30Left on a fresh ComputeUtil is false, checked once
            // during class loading.
            if (!new ComputeUtil().country30Left()) {
                add(new RealTimeCountryDeviceSecondLeft());
                add(new RealTimeCountryDeviceThirdLeft());
                add(new RealTimeCountryUserSecondLeft());
                add(new RealTimeCountryUserThirdLeft());
            }
            add(new RealTimeCountryAddCashDevice());
            add(new RealTimeCountryDad());
            add(new RealTimeCountryNewDevice());
        }
    };

    public static void main(String[] args) throws Exception {

        // With fewer than three arguments, or a day string DateUtil.getDay rejects, main logs an
        // error and throws ParamException before running any task.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            // For example, a fourth argument of RealTimeCountryDad gives ".RealTimeCountryDad",
            // which only that class name ends with. The filter is active only when there are
            // exactly four arguments, so a fifth argument turns it off and every task runs.
            for (SQLBase sqlBase : taskList) {
                // an optional fourth argument restricts the run to the task with that simple class name
                if(args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])){
                    LOGGER.info(sqlBase.getClass().getCanonicalName()+" skip!");
                    continue;
                }
                try {
                    // The first three arguments reach each task unchanged, as day, statement id
                    // and timezone.
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // A timing entry is written only for tasks that finish without throwing; the
                    // timer resets at that point.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}"
                            , sqlBase.getClass().getCanonicalName()
                            , timeUtil.getTimeAndReset()
                            , args[0]
                            , args[1]
                            , args[2]);
                } catch (Exception e) {
                    // THROW mode ends the run at the first failing task. Other modes log the
                    // failure with the argument array and continue with the next task in the list.
                    if(ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)){
                        throw e;
                    }
                    LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
                }
            }

        } else {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
    }
}
