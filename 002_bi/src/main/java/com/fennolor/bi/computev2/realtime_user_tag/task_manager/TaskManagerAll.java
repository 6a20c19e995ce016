/*
 * Runs the realtime country tasks from the all package for one day, one after another in list
 * order. The task list is fixed when the class loads. Main checks the arguments, can narrow the
 * run to one task by simple class name, and hands day, statement id and timezone to each task's
 * selectAndInsertMysql. Depending on the exceptionHandleMode inherited from TaskMangerBase, a
 * failing task either aborts the run or is logged and skipped.
 */
package com.fennolor.bi.computev2.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryCashAdd;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDad;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDau;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryNewDevice;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryNewUser;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.all.RealTimeCountryUserThirdLeft;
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

public class TaskManagerAll extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * List order is run order. It holds sixteen tasks when the SecondLeft and ThirdLeft group is
     * included and twelve when it is not.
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
            // The four SecondLeft and ThirdLeft tasks, user tasks before device tasks, are added
            // only when a fresh ComputeUtil reports country30Left as false. This is evaluated
            // once, at class load.
            if (!new ComputeUtil().country30Left()) {
                add(new RealTimeCountryUserSecondLeft());
                add(new RealTimeCountryUserThirdLeft());
                add(new RealTimeCountryDeviceSecondLeft());
                add(new RealTimeCountryDeviceThirdLeft());
            }
            add(new RealTimeCountryAddCashDevice());
            add(new RealTimeCountryDad());
            add(new RealTimeCountryNewDevice());
        }
    };

    public static void main(String[] args) throws Exception {

        // Fewer than three arguments, or a first argument that DateUtil.getDay rejects, runs
        // nothing and ends in ParamException after the error is logged.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            // For example, a fourth argument of RealTimeCountryDau becomes ".RealTimeCountryDau"
            // and matches only that class, while CountryDau would match none. The filter applies
            // only with exactly four arguments; with five or more, every task runs.
            for (SQLBase sqlBase : taskList) {
                // an optional fourth argument restricts the run to the task with that simple class name
                if(args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])){
                    LOGGER.info(sqlBase.getClass().getCanonicalName()+" skip!");
                    continue;
                }
                try {
                    // Each task gets the same three arguments: day, statement id, timezone.
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // The elapsed time is taken and reset here, only on success, and logged with
                    // the task's canonical name and the three arguments.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}"
                            , sqlBase.getClass().getCanonicalName()
                            , timeUtil.getTimeAndReset()
                            , args[0]
                            , args[1]
                            , args[2]);
                } catch (Exception e) {
                    // THROW mode rethrows, so the remaining tasks are not attempted. Any other
                    // mode logs the failure with the full argument array and continues with the
                    // next task.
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
