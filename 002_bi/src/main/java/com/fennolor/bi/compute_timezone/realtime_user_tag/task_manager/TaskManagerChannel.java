/*
 * Runs the channel-level realtime tag tasks, eleven of them and with no conditional entry, for one
 * day, statement id and timezone offset. The tasks run sequentially in list order. An optional
 * fourth argument picks one task by the end of its class name. The inherited exceptionHandleMode
 * decides whether a task error ends the run or is only logged.
 */
package com.fennolor.bi.compute_timezone.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryAddCashUser;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryCashAdd;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryCashAddByHour;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryDau;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryNewUser;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryNewUserByHour;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.compute_timezone.realtime_user_tag.channel.RealTimeCountryUserThirdLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskManagerChannel extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");
    /**
     * Fixed list with no 30-day retention task, unlike the platform and server managers.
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
            add(new RealTimeCountryUserSecondLeft());
            add(new RealTimeCountryUserThirdLeft());
        }
    };

    public static void main(String[] args) throws Exception {

        // Validation needs three or more arguments and a first argument that parses as a day; a
        // failure raises ParamException with the full argument array.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase task : taskList) {

            // A filter applies only with exactly four arguments: "RealTimeCountryDau" runs just
            // the task whose name ends in ".RealTimeCountryDau" and logs "skip!" for the rest.
            if (args.length == 4 && !task.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(task.getClass().getCanonicalName() + " skip!");
                continue;
            }

            try {
                task.selectAndInsertMysql(args[0], args[1], args[2]);
                // getTimeAndReset runs only here, so a failed or skipped task's time is counted in
                // the next success's log line.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}",
                        task.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // THROW mode rethrows and stops the remaining channel tasks; other modes log the
                // error with the arguments and continue.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(task.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
