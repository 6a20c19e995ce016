/*
 * Runs the realtime country tasks from the server package for a given day, sequentially in list
 * order. The list is populated once when the class loads. Main validates the arguments and passes
 * day, statement id and timezone to each task's selectAndInsertMysql. A fourth argument can
 * restrict the run to one task. A task exception is rethrown or logged depending on the
 * exceptionHandleMode inherited from TaskMangerBase.
 */
package com.fennolor.bi.computev2.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryCashAdd;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryDad;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryDau;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryNewDevice;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryNewUser;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.server.RealTimeCountryUserThirdLeft;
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

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The list runs in exactly this order. It has sixteen entries with the SecondLeft and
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
            // The device SecondLeft and ThirdLeft tasks are listed before the user ones. All four
            // are added only if a new ComputeUtil reports country30Left as false, and that is
            // decided once, at class load.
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

        // Main requires three or more arguments and a day that DateUtil.getDay can read; anything
        // else is logged and rejected with ParamException, and no task runs.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            // For example, passing RealTimeCountryCashAddByHour as the fourth argument runs only
            // that task, while RealTimeCountryCashAdd, whose name lacks that tail, is skipped. An
            // unknown name skips every task and main returns without an error.
            for (SQLBase sqlBase : taskList) {
                // an optional fourth argument restricts the run to the task with that simple class name
                if(args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])){
                    LOGGER.info(sqlBase.getClass().getCanonicalName()+" skip!");
                    continue;
                }
                try {
                    // Each task receives day, statement id and timezone in this order.
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // The timer is read and reset only after a successful task, and the log line
                    // records the task name with its arguments.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}"
                            , sqlBase.getClass().getCanonicalName()
                            , timeUtil.getTimeAndReset()
                            , args[0]
                            , args[1]
                            , args[2]);
                } catch (Exception e) {
                    // Under THROW mode the first exception aborts main and leaves later tasks
                    // unrun. Under any other mode it is logged with the full argument array and
                    // the next task starts.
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
