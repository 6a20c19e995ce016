/*
 * Runs a fixed list of aggregate SQL tasks for one day, one after another, from the command line.
 * The list is built once when the class loads, and main passes the day, statement id and timezone
 * arguments to each task's selectAndInsertMysql in list order. An optional fourth argument narrows
 * the run to a single task. The exceptionHandleMode inherited from TaskMangerBase decides whether
 * a failing task ends the run or is logged and skipped.
 */
package com.fennolor.bi.computev2.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime_user_tag.aggregate.DeviceCountryDetails;
import com.fennolor.bi.computev2.realtime_user_tag.aggregate.RealtimeDeviceidOneCountry;
import com.fennolor.bi.computev2.realtime_user_tag.aggregate.RealtimeIpArea;
import com.fennolor.bi.computev2.realtime_user_tag.aggregate.RealtimeUseridOneCountry;
import com.fennolor.bi.computev2.realtime_user_tag.aggregate.UserCountryDetails;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerAggregate extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The two details tasks are always added. The other three are added only when
     * SQLBase.one_country is not exactly the string "false". That condition is checked once, at
     * class load, so changing the flag later does not change this list.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new UserCountryDetails());
            add(new DeviceCountryDetails());
            if (!SQLBase.one_country.equals("false")) {
                add(new RealtimeIpArea());
                add(new RealtimeUseridOneCountry());
                add(new RealtimeDeviceidOneCountry());
            }
        }
    };

    public static void main(String[] args) throws Exception {

        // A run needs at least three arguments, and the first must be accepted by DateUtil.getDay;
        // otherwise no task runs and ParamException is thrown.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            // Tasks run in list order on the calling thread. For example, a fourth argument of
            // RealtimeIpArea becomes ".RealtimeIpArea"; because of the leading dot, IpArea alone
            // would match nothing. If nothing matches, every task is skipped and main returns
            // normally.
            for (SQLBase sqlBase : taskList) {
                // an optional fourth argument restricts the run to the task with that simple class name
                if(args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])){
                    LOGGER.info(sqlBase.getClass().getCanonicalName()+" skip!");
                    continue;
                }
                try {
                    // Arguments go in as day, statement id and timezone, the same order the log
                    // line below labels them.
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // The timer is read and reset only after a task succeeds.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}"
                            , sqlBase.getClass().getCanonicalName()
                            , timeUtil.getTimeAndReset()
                            , args[0]
                            , args[1]
                            , args[2]);
                } catch (Exception e) {
                    // In THROW mode the exception leaves main at once and the tasks after this one
                    // do not run. In any other mode it is logged with the whole argument array and
                    // the loop moves on.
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
