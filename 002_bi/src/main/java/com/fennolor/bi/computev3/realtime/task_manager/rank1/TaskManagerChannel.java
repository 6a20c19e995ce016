/*
 * Runs the thirteen real-time jobs imported from the channel package for one day as a single
 * command-line batch. The arguments are checked once, then each job in taskList receives the day,
 * statement id and timezone through selectAndInsertMysql, one after another on the calling thread.
 * The jobs share nothing here except those arguments and one TimeUtil whose reading is logged
 * after each success. An optional fourth argument restricts the batch to one job, and the
 * inherited exceptionHandleMode chooses between aborting and continuing on failure.
 */
package com.fennolor.bi.computev3.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.computev3.realtime.channel.RealTimeAddCashDevice;
import com.fennolor.bi.computev3.realtime.channel.RealTimeAddCashUser;
import com.fennolor.bi.computev3.realtime.channel.RealTimeCashAdd;
import com.fennolor.bi.computev3.realtime.channel.RealTimeDad;
import com.fennolor.bi.computev3.realtime.channel.RealTimeDau;
import com.fennolor.bi.computev3.realtime.channel.RealTimeLTV;
import com.fennolor.bi.computev3.realtime.channel.RealTimeNewDevice;
import com.fennolor.bi.computev3.realtime.channel.RealTimeNewRole;
import com.fennolor.bi.computev3.realtime.channel.RealTimeNewUser;
import com.fennolor.bi.computev3.realtime.channel.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.computev3.realtime.channel.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.computev3.realtime.channel.RealTimeSteplogreport;
import com.fennolor.bi.computev3.realtime.channel.RealTimeUserDaysLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *  渠道 数据化
 */
public class TaskManagerChannel extends TaskMangerBase {
    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Static and filled by an instance initializer at class load, so every call to main reuses the
     * same job objects; list order is run order.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {
        {
            add(new RealTimeAddCashUser());
            add(new RealTimeCashAdd());
            add(new RealTimeDau());
            add(new RealTimeNewDevice());
            add(new RealTimeNewUser());
            add(new RealTimeSteplogreport());
            add(new RealTimeOnlineNumByQuantum());
            add(new RealTimeNewUserRolecreateByHour());
            add(new RealTimeNewRole());
            add(new RealTimeLTV());
            add(new RealTimeUserDaysLeft());
            add(new RealTimeDad());
            add(new RealTimeAddCashDevice());
        }
    };

    public static void main(String[] args) throws Exception {
        // ParamException carries the raw arguments, and no job has been called yet when it is
        // thrown.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }

        TimeUtil timeUtil = new TimeUtil();

        for (SQLBase base : taskList) {
            if (args.length == 4 && !base.getClass().getName().endsWith("." + args[3])) {
                LOGGER.info(base.getClass().getCanonicalName() + " skip!");
                continue;
            }
            try {
                base.selectAndInsertMysql(args[0], args[1], args[2]);
                // getTimeAndReset is reached only after a job returns normally, never on the skip
                // or failure paths.
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", base.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode))
                    throw e;
                else
                    LOGGER.error(base.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }

    }

}
