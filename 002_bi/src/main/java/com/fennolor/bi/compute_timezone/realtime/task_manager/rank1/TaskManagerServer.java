/*
 * Runs the nine server tasks in taskList in sequence, handing each the same args[0], args[1] and
 * args[2] through selectAndInsertMysql. Arguments are checked before any task starts. An optional
 * args[3] keeps only the task whose simple class name equals it. A failing task ends main when
 * exceptionHandleMode equals THROW's type; otherwise it is logged and later tasks continue.
 */
package com.fennolor.bi.compute_timezone.realtime.task_manager.rank1;

import com.fennolor.bi.base.SQLBase;
import com.fennolor.bi.base.TaskMangerBase;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeAddCashUser;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeCashAdd;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeDau;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeDistinctNewUser;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeFirstPayUser;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeNewDevice;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeNewUser;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeNewUserRolecreateByHour;
import com.fennolor.bi.compute_timezone.realtime.server.RealTimeOnlineNumByQuantum;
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
 * 第一层计算 维度：区服
 *
 */
public class TaskManagerServer extends TaskMangerBase {

    private static final Logger LOGGER = LoggerFactory.getLogger("manager");

    /**
     * Run order follows insertion order, from RealTimeAddCashUser to RealTimeFirstPayUser. Nine
     * entries mean up to nine calls per run.
     */
    private static List<SQLBase> taskList = new ArrayList<SQLBase>() {{
        add(new RealTimeAddCashUser());
        add(new RealTimeCashAdd());
        add(new RealTimeDau());
        add(new RealTimeDistinctNewUser());
        add(new RealTimeNewDevice());
        add(new RealTimeNewUser());
        add(new RealTimeOnlineNumByQuantum());
        add(new RealTimeNewUserRolecreateByHour());
        add(new RealTimeFirstPayUser());
    }};


    public static void main(String[] args) throws Exception {
        // With only two arguments nothing runs. No index error occurs, because length is tested
        // before args[0] is read.
        if (args.length < 3 || DateUtil.getDay(args[0]) == null) {
            LOGGER.error("params error!");
            throw new ParamException(args);
        }
        TimeUtil timeUtil = new TimeUtil();
        for (SQLBase sqlBase : taskList) {
            // With exactly four arguments, a value such as "RealTimeFirstPayUser" keeps that one
            // task, and the other eight each log "skip!".
            if (args.length == 4) {
                if (!sqlBase.getClass().getName().endsWith("." + args[3])) {
                    LOGGER.info(sqlBase.getClass().getCanonicalName() + " skip!");
                    continue;
                }
            }
            try {
                sqlBase.selectAndInsertMysql(args[0], args[1], args[2]);
                LOGGER.info("{} useTime: {}, day={}, statementId={}, timezone={}", sqlBase.getClass().getCanonicalName(), timeUtil.getTimeAndReset(), args[0], args[1], args[2]);
            } catch (Exception e) {
                if (ExceptionHandleModeEnum.THROW.getType().equals(exceptionHandleMode)) {
                    // Rethrowing leaves the remaining tasks in the list unrun.
                    throw e;
                }
                LOGGER.error(sqlBase.getClass().getCanonicalName() + " failed, args=" + Arrays.toString(args), e);
            }
        }
    }


}
