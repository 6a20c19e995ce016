/*
 * Routes client log lines to local files and to Kafka producers, as a process-wide singleton. Each
 * process method picks a root directory and a producer from KafKaManager by markers in the line
 * such as |steplogreport| or |updatelog|, then calls writeLog, which takes the day directory from
 * the line's own timestamp and the file name from the current time. Open writers are cached per
 * file, and a background task every 30 seconds closes writers whose files were deleted, using
 * watch keys that getWriter registers per directory. loadLogConfig must run first, because the
 * process methods read logConfigModel without a null check.
 */
package com.fennolor.bi.log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.sun.nio.file.SensitivityWatchEventModifier;
import com.fennolor.bi.constant.enumeration.BILogTypeEnum;
import com.fennolor.bi.kafka.TopicProducer;
import com.fennolor.bi.model.LogConfigModel;
import com.fennolor.bi.td.TDIdMacMgr;
import com.fennolor.bi.util.Time;
import com.fennolor.bi.util.Utils;
import com.fennolor.bi.util.e.LogException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogManager {
    private static final Logger log = LoggerFactory.getLogger(LogManager.class);

    private static final LogManager instance = new LogManager();

    /**
     * Equals 10; writeLog rejects any shorter message, so a 9-character line throws LogException
     * before it is split.
     */
    private static final int DATE_STR_LENGTH = "yyyy-MM-dd".length();

    /**
     * Regular files hold id, time stamp and COMPACT_UUID; ops files, in the next format, hold only
     * id and an hourly stamp.
     */
    private static final String FILE_NAME_FORMATTER = "%s_ClientLog_%s_%s.log";
    private static final String OPS_FILE_NAME_FORMATTER = "%s_ClientLog_%s.log";

    /**
     * Made once per process with dashes removed; placed in regular file names so separate
     * processes writing into the same directory get distinct files.
     */
    private static final String COMPACT_UUID = UUID.randomUUID().toString().replaceAll("-", "");

    /**
     * Writers are reused per absolute file name. A writer not used for an hour (its ten-minute or
     * hourly file is done) expires; a writer is closed when it leaves the cache.
     */
    private static final Cache<String, BufferedWriter> LOG_WRITER_CACHE = CacheBuilder.newBuilder().expireAfterAccess(1, TimeUnit.HOURS)
            .<String, BufferedWriter>removalListener(notification -> {
                // Runs on expiry and on explicit invalidation alike, so writers dropped by the
                // cleanup task or its invalidateAll are closed here too; a failed close is only
                // logged.
                try {
                    notification.getValue().close();
                } catch (IOException e) {
                    log.warn("[] close buffered writer failed, filename={}", notification.getKey());
                }
            }).build();

    /**
     * Keyed by directory string; an entry means getWriter already registered that directory, and
     * it is dropped seven days after insertion, after which the next write registers the directory
     * again.
     */
    private static final Cache<String, WatchKey> PATH_WATCHER_CACHE = CacheBuilder.newBuilder().expireAfterWrite(7, TimeUnit.DAYS).build();

    private final ScheduledExecutorService fileWatch = Executors.newSingleThreadScheduledExecutor();

    private LogConfigModel logConfigModel;

    /**
     * Stays null if creating it fails, and then the cleanup task is never scheduled.
     */
    private WatchService watchService;

    private LogManager() {
        try {
            watchService = FileSystems.getDefault().newWatchService();
            // 定期检查被删除的日志文件，关闭并移除对应的writer
            fileWatch.scheduleAtFixedRate(new Thread(() -> {
                try {
                    PATH_WATCHER_CACHE.asMap().forEach((dir, watchKey) -> {
                        // Each key was registered for ENTRY_DELETE only, so the events name files
                        // removed from dir; the context is relative to dir, hence the Paths.get
                        // join below.
                        List<WatchEvent<?>> watchEvents = watchKey.pollEvents();
                        for (WatchEvent<?> event : watchEvents) {
                            
                            Path file = (Path) event.context();
                            if (Files.isDirectory(file)) {
                                continue;
                            }
                            String filename = Paths.get(dir, file.toString()).toString();
                            log.info("[] file is deleted, filename={}", filename);
                            // Closing and evicting the writer makes the next write to that name
                            // reopen it with CREATE, so a deleted file is recreated instead of
                            // being written through the old writer.
                            BufferedWriter bufferedWriter = LOG_WRITER_CACHE.getIfPresent(filename);
                            if (bufferedWriter != null) {
                                try {
                                    bufferedWriter.close();
                                } catch (IOException e) {
                                    log.warn("[] close buffered writer failed, filename={}", filename);
                                }
                                LOG_WRITER_CACHE.invalidate(filename);
                            }
                        }
                        // Without reset the key stops queuing further events for this directory.
                        watchKey.reset();
                    });
                } catch (Exception e) {
                    log.error("[] watcher error", e);
                    LOG_WRITER_CACHE.invalidateAll();
                    PATH_WATCHER_CACHE.invalidateAll();
                }
            }, "CleanLogWriterThread"), 0, 30, TimeUnit.SECONDS);
        } catch (IOException e) {
            log.error("[] constructs watch service failed", e);
        }
    }

    public static LogManager instance() {
        return LogManager.instance;
    }

    public void loadLogConfig(LogConfigModel logConfigModel) {
        this.logConfigModel = logConfigModel;
        log.info("[loadLogConfig] log config={}", logConfigModel);
    }
    
    /**
     * Falls back to 8 when the project has no entry, e.g. project 3 absent from the map yields 8.
     */
    public Integer getProjectTimezone(Integer projectId) {
        Integer projectTimezone = this.logConfigModel.getProjectTimezoneMap().get(projectId);
        if (projectTimezone == null) {
            return 8;
        }
        return projectTimezone;
    }

    public boolean isOpsLogToKafka() {
        return this.logConfigModel.isOpsLogToKafka();
    }

    /**
     * Handles lines keyed by game id: writes them under fileRoot, feeds device-id lines to
     * TDIdMacMgr, then forwards to Kafka unless the step-log rule below holds them back.
     */
    public void processLog(int gameId, String ip, String msg) {
        if (msg.contains("|deviceactive|")) {
            // Each literal _@_$_@_ marker in a device-activation line becomes the client ip; the $
            // is escaped because replaceAll takes a regex. Done before the disk write, so both
            // disk and Kafka see the ip.
            msg = msg.replaceAll("_@_\\$_@_", ip);
        }
        
        processLogToDisk(gameId, msg, this.logConfigModel.getFileRoot());

        if (msg.contains("|tddeviceid|")) {
            TDIdMacMgr.instance().setTdIdMac(gameId, msg);
        }
        
        // Step logs are forwarded only when the id, as a string, is in sendStepGameIds, e.g. game
        // 5 needs "5" in the list; a null list holds back all step logs, while other lines always
        // go.
        if (!msg.contains("|steplogreport|")
                || (this.logConfigModel.getSendStepGameIds() != null && this.logConfigModel.getSendStepGameIds().contains(String.valueOf(gameId)))) {
            processLogToKafka(gameId, msg);
        }
    }

    public void processNewLog(int projectId, String msg) {
        // updatelog and netdiagnose lines are ops logs: written under opsFileRoot/<id>/ with no
        // day directory into an hourly file, and sent only to the per-id ops producer when ops
        // Kafka output is on, with no default fallback.
        if (msg.contains("|updatelog|") || msg.contains("|netdiagnose|")) {
            processLogToDisk(projectId, msg, logConfigModel.getOpsFileRoot(), true, false, true);
            if (this.logConfigModel.isOpsLogToKafka()) {
                TopicProducer topicProducer = KafKaManager.getInstance().getOpsProducerByProjectId(projectId);
                if (topicProducer == null) {
                    log.error("[processNewLog] topic producer is null,projectId={},msg={}", projectId, msg);
                    return;
                }
                topicProducer.send(msg);
            }
        } else {
            processLogToDisk(projectId, msg, this.logConfigModel.getFileRoot());
            // Same step-log rule as processLog, checked against sendStepProjectIds.
            if (!msg.contains("|steplogreport|")
                    || (this.logConfigModel.getSendStepProjectIds() != null && this.logConfigModel.getSendStepProjectIds().contains(String.valueOf(projectId)))) {
                processLogToKafka(projectId, msg);
            }
        }
    }

    /**
     * Only lines whose logType equals "adevent" go to Kafka, and that send happens before the disk
     * write, so a disk failure cannot stop it; every type is still written to disk.
     */
    public void processAdEventCallbackLog(int projectId, String msg, String logType) {

        if (BILogTypeEnum.AD_EVENT.getCode().equals(logType)) {

            //发到kafka
            processLogToKafka(projectId, msg);
        }

        processLogToDisk(projectId, msg, this.logConfigModel.getFileRoot());

    }

    /**
     * Writes under downloaderFileRoot, then sends to the single downloader producer; the disk
     * write comes first, so a LogException from it skips the send.
     */
    public void processDownloaderLog(Integer projectId, String msg) {
        processLogToDisk(projectId, msg, this.logConfigModel.getDownloaderFileRoot());
        TopicProducer topicProducer = KafKaManager.getInstance().getDownloaderProducer();
        if (topicProducer == null) {
            log.error("[processDownloaderLog] topic producer is null,msg={}", msg);
            return;
        }
        topicProducer.send(msg);

    }

    /**
     * Same order as the downloader path, using fileRoot and the adv click page producer.
     */
    public void processAdvLog(int gameId, String msg) {
        processLogToDisk(gameId, msg, logConfigModel.getFileRoot());
        TopicProducer topicProducer = KafKaManager.getInstance().getAdvClickPageProducer();
        if (topicProducer == null) {
            log.error("[processAdvLog] topic producer is null,projectId={},msg={}", gameId, msg);
            return;
        }
        topicProducer.send(msg);
    }

    /**
     * 写日志到本地磁盘
     *
     * @param projectId 项目ID
     * @param msg       日志
     * @param filePath  文件目录
     * @throws LogException 异常
     */
    public void processLogToDisk(int projectId, String msg, String filePath) {
        // Defaults: project directory, day directory, regular ten-minute file name with the
        // process UUID.
        processLogToDisk(projectId, msg, filePath, true, true, false);
    }

    /**
     * 写日志到本地磁盘
     *
     * @param projectId  项目ID
     * @param msg        日志
     * @param filePath   文件目录
     * @param projectDir 是否需要projectId目录
     * @param dailyDir   是否按日分目录
     * @param opsLog     是否ops日志
     */
    public void processLogToDisk(int projectId, String msg, String filePath, boolean projectDir, boolean dailyDir, boolean opsLog) {
        writeLog(projectId, msg, filePath, projectDir, dailyDir, opsLog);
    }
    
    /**
     * The main producer falls back to KafKaManager's default, so null means neither a mapping nor
     * a default exists, and the method returns before the optional Shushu producer is even looked
     * up; otherwise the same line goes to both.
     */
    public void processLogToKafka(int projectId, String msg) {
        TopicProducer topicProducer = KafKaManager.getInstance().getProducerByProjectId(projectId);
        if (topicProducer == null) {
            log.error("[processLogToKafka] topic producer is null,projectId={},msg={}", projectId, msg);
            return;
        }
        topicProducer.send(msg);
        
        TopicProducer shushuTopicProducer = KafKaManager.getInstance().getShushuProducerByProjectId(projectId);
        if (shushuTopicProducer != null) {
            shushuTopicProducer.send(msg);
        }
    }

    /**
     * Throws LogException for a null or short message, for a line that splits into nothing, or
     * when both write attempts fail; callers do not catch it, so it reaches their own callers.
     */
    public void writeLog(int gameId, String msg, String fileDir, boolean projectDir, boolean dailyDir, boolean opsLog) {
        if (null == msg || msg.length() < DATE_STR_LENGTH) {
            throw new LogException(MessageFormat.format("empty or short, msg={0}", msg));
        }
        List<String> ls = Utils.splitString(msg, '|');
        if (CollectionUtils.isEmpty(ls)) {
            throw new LogException(MessageFormat.format("not contains '|', msg={0}", msg));
        }
        // The first field from splitting on '|' is taken as the line's timestamp, so the day
        // directory follows the log time while the file name follows the server clock; e.g.
        // project 7 goes to <root>7/<yyyy-MM-dd>/.
        String fileFullDir = getFileDir(fileDir, projectDir, dailyDir, ls.get(0), gameId);
        String fileName = getAbsoluteFileName(fileFullDir, opsLog, gameId);
        if (StringUtils.isEmpty(fileName)) {
            throw new LogException(MessageFormat.format("cannot get filename, filename={0}", fileName));
        }
        // 写入失败时重试一次
        try {
            doWrite(fileName, msg);
        } catch (Exception e) {
            try {
                doWrite(fileName, msg);
            } catch (Exception ex) {
                throw new LogException(MessageFormat.format("write file failed, filename={0}", fileName), e);
            }
        }
    }

    /**
     * Adds the trailing newline only when missing and flushes after every line, so each line
     * reaches the file at once instead of waiting in the buffer.
     */
    private void doWrite(String fileName, String msg) throws Exception {
        BufferedWriter writer = getWriter(fileName);
        if (!msg.endsWith("\n")) {
            msg += "\n";
        }
        writer.write(msg);
        writer.flush();
    }


    /**
     * Synchronized so two threads cannot both miss the cache and open two writers for one file.
     * The parent directory is registered for delete events the first time it is seen; the writer
     * is then taken from the cache or opened to create the file if needed and append.
     */
    private synchronized BufferedWriter getWriter(String filePathAndName) throws Exception {
        Path file = Paths.get(filePathAndName);
        Path dir = file.getParent();
        if (PATH_WATCHER_CACHE.getIfPresent(dir.toString()) == null) {
            WatchKey watchKey = dir.register(watchService, new WatchEvent.Kind<?>[]{StandardWatchEventKinds.ENTRY_DELETE}, SensitivityWatchEventModifier.HIGH);
            PATH_WATCHER_CACHE.put(dir.toString(), watchKey);
            log.info("[getWriter] new watch, dir={}", dir);
        }
        String cacheKey = file.toString();
        BufferedWriter bufferedWriter = LOG_WRITER_CACHE.getIfPresent(cacheKey);
        if (bufferedWriter != null) {
            return bufferedWriter;
        }
        OpenOption[] options = new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND};
        bufferedWriter = Files.newBufferedWriter(file, StandardCharsets.UTF_8, options);
        LOG_WRITER_CACHE.put(cacheKey, bufferedWriter);
        log.info("[getWriter] new buffered writer, filename={}", cacheKey);
        return bufferedWriter;
    }

    /**
     * fileDir is joined by plain concatenation, so it has to end with a separator; e.g. root/ with
     * project 7 and a parsable time gives root/7/<yyyy-MM-dd>/. Returns null when the time cannot
     * be parsed with the configured date format.
     */
    private String getFileDir(String fileDir, boolean projectDir, boolean dailyDir, String timeStr, int gameId) {
        String pathRoot = fileDir;
        if (projectDir) {
            pathRoot += gameId + File.separator;
        }
        if (dailyDir) {
            String fileDirDate;
            try {
                long logTime = Time.formatDateStr(timeStr, logConfigModel.getDateFormat());
                fileDirDate = Time.formatTime(logTime, "yyyy-MM-dd");
            } catch (Exception e) {//通常异常仅由解析日期失败造成, 不应弹掉进程
                log.error("[getFileDir] time format failed, time={}", timeStr);
                return null;
            }
            pathRoot += fileDirDate + File.separator;
        }
        mkFileDir(pathRoot);
        return pathRoot;
    }

    /**
     * Regular names add the Time.getCeil10 stamp and COMPACT_UUID, e.g.
     * 7_ClientLog_<stamp>_<uuid>.log; ops names carry only an hourly stamp,
     * 7_ClientLog_<yyyyMMdd_HH>.log, so processes sharing an ops directory write the same file.
     */
    private String getAbsoluteFileName(String fileDir, boolean opsLog, int gameId) {
        long nowTime = Time.currentTime();
        String formatNow = Time.getCeil10(nowTime, "yyyyMMdd_HH_mm");
        String fileName;
        if (opsLog) {
            fileName = String.format(OPS_FILE_NAME_FORMATTER, gameId, Time.formatTime(nowTime, "yyyyMMdd_HH"));
        } else {
            fileName = String.format(FILE_NAME_FORMATTER, gameId, formatNow, COMPACT_UUID);
        }
        return fileDir + fileName;
    }
    
    
    /**
     * 创建日志文件的目录
     *
     * @param dir 文件的目录
     */
    private synchronized void mkFileDir(String dir) {
        if (null == dir) return;
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
