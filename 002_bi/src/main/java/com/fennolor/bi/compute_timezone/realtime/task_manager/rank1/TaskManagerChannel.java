/*
 * Executes the eleven tasks in taskList in sequence, all against the same three values args[0] to
 * args[2], via selectAndInsertMysql. Input is validated before the first task, and args[3] can
 * restrict the run to a single task by class name. Each success is logged with
 * timeUtil.getTimeAndReset(). Each failure either stops main or is logged, depending on
 * exceptionHandleMode from TaskMangerBase.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeDau;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeLTV;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewRole;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeOnlineNumByQuantum;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeSteplogreport;
import com.fennolor.bi.compute_timezone.realtime.channel.RealTimeUserDaysLeft;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;
import com.fennolor.bi.util.DateUtil;
import com.fennolor.bi.util.TimeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 第一层计算 维度：渠道
 *
 */
public class TaskManagerChannel extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Entries come from the channel package, so a filter such as "RealTimeDau" selects the channel
     * RealTimeDau. Same-named classes in other packages are not in this list.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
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
    }};


    public static void main(String[] args) throws Exception {
        // args.length is tested first, so args[0] is never read when fewer than three arguments
        // arrive. ParamException receives the raw array.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            if (args.length == 4) {
                // Example: with args[3] = "RealTimeLTV", only the class whose name ends in
                // ".RealTimeLTV" runs, and the other ten log "skip!".
                if (!sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                // equals is called on THROW's type, so a null exceptionHandleMode gives false and
                // the failure is logged rather than rethrown.
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
