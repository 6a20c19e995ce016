/*
 * Drives a real task manager through its main against databases that cannot be reached, and reads
 * the manager and calculate loggers to see which tasks were skipped, started or failed. A static
 * block points sqlbase.config at a temporary file before any test runs. Before each test, list
 * appenders are attached and the exception mode is saved; afterwards both are undone, because
 * loggers and the mode are shared by the whole process.
 */
package com.fennolor.bi.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennolor.bi.compute_timezone.realtime.task_manager.rank2.TaskManagerAll;
import com.fennolor.bi.e.ParamException;
import com.fennolor.bi.enums.ExceptionHandleModeEnum;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * 任务管理器的参数检查、按类名只跑一个任务、出错时继续或抛出(THROW)，经由一个真实的任务管理器；
 * 连接配置指向没有数据库的端口，任务很快失败。surefire每个测试类一个JVM(reuseForks=false)，
 * 所以这里的sqlbase.config在SQLBase加载前生效。
 */
class TaskManagerTest {

    private static final String[] NOWHERE = { "mysql", "hive", "ammp" };

    static {
        // Runs once at class load, so the property is set before any test makes SQLBase read its
        // configuration.
        try {
            File f = File.createTempFile("sqlbase-nowhere", ".properties");
            f.deleteOnExit();
            try (Writer w = new FileWriter(f)) {
                for (String db : NOWHERE) {
                    // Port 1 on the loopback address normally refuses connections, and the
                    // two-second connect timeout bounds the wait when it does not.
                    w.write(db + ".url=jdbc:mysql://127.0.0.1:1/" + db + "?connectTimeout=2000\n");
                    w.write(db + ".user=bi\n" + db + ".password=bi\n");
                }
                w.write("bigdata.url=jdbc:hive2://127.0.0.1:1/default\n");
            }
            System.setProperty("sqlbase.config", f.getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final ListAppender<ILoggingEvent> manager = new ListAppender<>();
    private final ListAppender<ILoggingEvent> calculate = new ListAppender<>();
    private String savedMode;

    @BeforeEach
    void capture() {
        manager.start();
        calculate.start();
        ((Logger) LoggerFactory.getLogger("manager")).addAppender(manager);
        ((Logger) LoggerFactory.getLogger("calculate")).addAppender(calculate);
        // exceptionHandleMode is a static field shared by every test, so it is saved here and put
        // back after each test.
        savedMode = TaskMangerBase.exceptionHandleMode;
    }

    @AfterEach
    void release() {
        ((Logger) LoggerFactory.getLogger("manager")).detachAppender(manager);
        ((Logger) LoggerFactory.getLogger("calculate")).detachAppender(calculate);
        TaskMangerBase.exceptionHandleMode = savedMode;
    }

    @Test
    void rejectsAnArgumentThatIsNotADay() {
        // February has no 30th, so the day argument is refused before any task runs.
        assertThrows(ParamException.class, () -> TaskManagerAll.main(new String[] { "2024-02-30", "1", "8" }));
    }

    @Test
    void runsOnlyTheNamedTaskAndLogsItsFailureInContinueMode() throws Exception {
        TaskMangerBase.exceptionHandleMode = ExceptionHandleModeEnum.CONTINUE.getType();

        // "RealTimeNewUserCashAddByHour" only: the other two tasks are skipped
        TaskManagerAll.main(new String[] { "2024-03-01", "1", "8", "RealTimeNewUserCashAddByHour" });

        List<String> lines = manager.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // With one task named, each of the other two tasks in the list logs a line ending in
        // skip!.
        assertEquals(2, lines.stream().filter(l -> l.endsWith(" skip!")).count(), lines.toString());
        List<String> failed = lines.stream().filter(l -> l.contains(" failed, args=")).collect(Collectors.toList());
        assertEquals(1, failed.size(), lines.toString());
        // The single failure comes from the named task, and its message starts with that task's
        // full class name.
        assertTrue(failed.get(0).startsWith(
                "com.fennolor.bi.compute_timezone.realtime.all.RealTimeNewUserCashAddByHour failed"), failed.get(0));
    }

    @Test
    void throwModeEndsTheRunAtTheFirstFailingTask() {
        TaskMangerBase.exceptionHandleMode = ExceptionHandleModeEnum.THROW.getType();

        // In THROW mode, the first task's connection error escapes main as an SQLException.
        assertThrows(SQLException.class, () -> TaskManagerAll.main(new String[] { "2024-03-01", "1", "8" }));

        // only the first task started, and nothing was logged as failed-and-continued
        assertEquals(1, calculate.list.stream().filter(e -> e.getFormattedMessage().startsWith("start")).count());
        assertTrue(manager.list.stream().noneMatch(e -> e.getFormattedMessage().contains(" failed, args=")));
    }
}
