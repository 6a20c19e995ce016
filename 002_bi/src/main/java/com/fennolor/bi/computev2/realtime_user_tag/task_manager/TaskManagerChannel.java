/*
 * Runs the realtime country tasks from the channel package for a single day, in a fixed order.
 * Their instances are created once in a static list when the class loads. Main validates the first
 * three arguments (day, statement id, timezone) and passes them unchanged to every selected task's
 * selectAndInsertMysql. An optional fourth argument picks one task by simple class name. The
 * exceptionHandleMode inherited from TaskMangerBase decides whether a task exception stops the
 * loop or is only logged.
 */
package com.fennolor.bi.computev2.realtime_user_tag.task_manager;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryAddCashDevice;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryAddCashUser;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryCashAdd;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryDad;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryDau;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryDeviceSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryDeviceThirdLeft;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryNewDevice;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryNewUser;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryNewUserAddCashUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryNewUserByHour;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryNewUserCashAddByHour;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryUserSecondLeft;
import com.fennolor.bi.computev2.realtime_user_tag.channel.RealTimeCountryUserThirdLeft;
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

public class TaskManagerChannel extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * The list holds sixteen tasks when the SecondLeft and ThirdLeft group is included, otherwise
     * twelve. Tasks run in exactly this order.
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
            // The user SecondLeft and ThirdLeft tasks come before the device ones, and all four
            // are added only when country30Left on a new ComputeUtil returns false. The check
            // happens once, while the class loads.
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

        // Validation needs three or more arguments and a first argument that DateUtil.getDay
        // accepts. Otherwise the error is logged and ParamException carries the arguments out of
        // main.
        if (args.length >= 3 && DateUtil.getDay(args[0]) != null) {
            TimeUtil timeUtil = new TimeUtil();
            // For example, a fourth argument of RealTimeCountryNewUser matches
            // ".RealTimeCountryNewUser" only, not RealTimeCountryNewUserByHour, because endsWith
            // compares the tail of the name. A name that matches no task leaves every task skipped
            // without an error.
            for (SQLBase sqlBase : taskList) {
                // an optional fourth argument restricts the run to the task with that simple class name
                if(args.length == 4 && !sqlBase.getClass().getName().endsWith("."+args[3])){
                    LOGGER.info(sqlBase.getClass().getCanonicalName()+" skip!");
                    continue;
                }
                try {
                    // Day, statement id and timezone are forwarded in the order they arrived.
                    sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                    // The timer is read and reset only when the task above returns normally.
                    LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}"
                            , sqlBase.getClass().getCanonicalName()
                            , timeUtil.getTimeAndReset()
                            , args[0]
                            , args[1]
                            , args[2]);
                } catch (Exception e) {
                    // In THROW mode the exception propagates out of main and the later tasks are
                    // never run. Otherwise it is logged together with the whole argument array and
                    // the loop goes on.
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
