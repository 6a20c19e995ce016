/*
 * Loads the log gateway's settings from an XML file and a properties file in a directory chosen by
 * operating system, and keeps the results in one shared Config instance. init picks the directory,
 * opens the XML with a file-change reloading strategy, records the file's modification time, then
 * runs initConfig followed by initKafkaConfig. initConfig builds the ID generator, the security
 * key, the CAID key and a LogConfigModel that it hands to LogManager. reloadConfig repeats only
 * initConfig when the modification time changes, so Kafka producers and game mappings are not
 * rebuilt on reload.
 */
package com.fennolor.bi.config;

import com.fennolor.bi.log.LogManager;
import com.fennolor.bi.model.CaidKeyModel;
import com.fennolor.bi.model.LogConfigModel;
import com.fennolor.bi.util.RSAEncrypt;
import com.fennolor.bi.util.SnowflakeIdWorker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
    private static final Logger log = LoggerFactory.getLogger(Config.class);
    /**
     * Created eagerly; the private constructor leaves every field null until init runs.
     */
    private static final Config instance = new Config();

    private static final int REFRESH_DELAY = 1000;
    private static final String FILE_NAME = "loggate_config.xml";
    private String configPath;
    private XMLConfiguration xmlConfiguration;
    /**
     * Modification time of the XML file as of the last load; reloadConfig compares the file
     * against it to decide whether to reload.
     */
    private long configLoadingLastModifyTime;

    private SnowflakeIdWorker idWorker;
    private Long dataCenterId;
    private Long workerId;
    private String securityKey;
    private CaidKeyModel caidKey;

    private Config() {

    }

    public static Config getInstance() {
        return instance;
    }

    public void init() {
        try {
            // An os.name starting with "win" selects a fixed local directory; otherwise the
            // directory sits under catalina.home, and if that property is unset the path begins
            // with "null".
            if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
                configPath = "D:\\OperationSVN\\X-Platform\\BiLogGate\\loggate_config\\";
            } else {
                configPath = System.getProperty("catalina.home") + "/loggate_config/";
            }
            log.info("configPath=" + configPath);
            System.setProperty("config.location", configPath);
            xmlConfiguration = new XMLConfiguration(configPath + FILE_NAME);
            FileChangedReloadingStrategy fileChangeReloading = new FileChangedReloadingStrategy();
            fileChangeReloading.setRefreshDelay(REFRESH_DELAY);
            xmlConfiguration.setReloadingStrategy(fileChangeReloading);
            configLoadingLastModifyTime = xmlConfiguration.getFile().lastModified();
            // initConfig must come before initKafkaConfig: it passes the opsLogToKafka setting to
            // LogManager, and KafkaConfig.init then asks LogManager.isOpsLogToKafka whether to
            // build ops producers.
            initConfig();
            initKafkaConfig();
        } catch (Exception e) {
            log.error("init failed", e);
        }
    }
    /**
     * 重新加载配置
     */
    public void reloadConfig() {
        // Requires a successful init, otherwise xmlConfiguration is null. Any difference in
        // modification time, earlier or later, triggers a reload.
        long lastModified = xmlConfiguration.getFile().lastModified();
        if (lastModified != configLoadingLastModifyTime) {
            try {
                xmlConfiguration.reload();
                log.info("-----------------------reload config start, lastModified=" + new Date(lastModified));
                // The timestamp is updated before initConfig runs, so if initConfig then throws,
                // the same file version is not retried until the file changes again.
                configLoadingLastModifyTime = xmlConfiguration.getFile().lastModified();
                initConfig();
                log.info("-----------------------reload config end.");
            } catch (Exception e) {
                log.error("reload config failed", e);
            }
        }
    }

    public void initConfig() throws Exception {
        //初始化属性
        Properties p = new Properties();
        try (FileInputStream fis = new FileInputStream(configPath + "loggate.properties");) {
            p.load(fis);
            dataCenterId = Long.parseLong(p.getProperty("dataCenterId"));
            workerId = Long.parseLong(p.getProperty("workerId"));
        } catch (IOException e) {
            log.error("load loggate properties failed,config={}", configPath + "loggate.properties");
            dataCenterId = 31L;
            workerId = 31L;
        }

        // Rebuilt on every initConfig, so a reload replaces the generator. The constructor takes
        // workerId first, then dataCenterId.
        idWorker = new SnowflakeIdWorker(workerId, dataCenterId);

        List<?> loggateProperty = xmlConfiguration.configurationsAt("loggate_property");
        if (loggateProperty == null || loggateProperty.isEmpty()) {
            log.error("can not find loggate_property's config, please check loggate_config.xml");
        }
        // When loggate_property is absent, the error is logged but execution continues; the assert
        // does not stop an empty list, so get(0) then throws IndexOutOfBoundsException.
        assert loggateProperty != null;
        HierarchicalConfiguration loggateSub = (HierarchicalConfiguration) loggateProperty.get(0);
        securityKey = loggateSub.getString("securityKey");
        // 获取caid的公钥
        caidKey = new CaidKeyModel();
        String caidDevId = loggateSub.getString("caidDevId");
        // A blank or missing value leaves the matching CaidKeyModel field unset. A present public
        // key string is also parsed by RSAEncrypt, and an exception there aborts initConfig.
        if (StringUtils.isNotBlank(caidDevId)) {
            caidKey.setDevId(caidDevId);
        }
        String caidPubKey = loggateSub.getString("caidPubKey");
        if (StringUtils.isNotBlank(caidPubKey)) {
            caidKey.setPubKey(caidPubKey);
            caidKey.setPublicKey(RSAEncrypt.getRSAPublicKey(caidPubKey));
        }

        List<?> fileProperty = xmlConfiguration.configurationsAt("file_property");
        if (fileProperty == null || fileProperty.size() == 0) {
            log.error("can not find file_property's config, please check loggate_config.xml");
        }
        assert fileProperty != null;
        HierarchicalConfiguration fileSub = (HierarchicalConfiguration) fileProperty.get(0);

        LogConfigModel logConfigModel = new LogConfigModel();
        logConfigModel.setFileRoot(fileSub.getString("fileRoot", "/"));
        logConfigModel.setOpsFileRoot(fileSub.getString("opsFileRoot", "/"));
        // Only the exact string "1" enables the flag; any other value, or no value, disables it.
        logConfigModel.setOpsLogToKafka("1".equals(fileSub.getString("opsLogToKafka")));
        logConfigModel.setDownloaderFileRoot(fileSub.getString("downloaderFileRoot", "/"));
        logConfigModel.setDateFormat(fileSub.getString("dateFormat", "yyyy-MM-dd HH:mm:ss"));
        logConfigModel.setSendStepGameIds(fileSub.getString("sendStepGameIds"));
        logConfigModel.setSendStepProjectIds(fileSub.getString("sendStepProjectIds"));

        // 获取广告项目时区映射配置
        Map<Integer, Integer> projectAdvTimezoneMap = new HashMap<>();
        List<?> projectAdvTimezoneList = xmlConfiguration.configurationsAt("project_adv_timezone_mapping");
        // Each project_adv_timezone_mapping element, read from the XML root, maps its project_id
        // attribute to its timezone attribute; a repeated project_id keeps the last value.
        for (Object projectTimezone : projectAdvTimezoneList) {
            HierarchicalConfiguration sub = (HierarchicalConfiguration) projectTimezone;
            int projectId = sub.getInt("[@project_id]");
            int timezone = sub.getInt("[@timezone]");
            projectAdvTimezoneMap.put(projectId, timezone);
        }
        logConfigModel.setProjectTimezoneMap(projectAdvTimezoneMap);

        // A new model is built on each call, so settings removed from the XML fall back to the
        // defaults above in what LogManager receives.
        LogManager.instance().loadLogConfig(logConfigModel);
    }

    public void initKafkaConfig() {
        KafkaConfig.getInstance().init(xmlConfiguration);
    }

    public Long getLogId() {
        return idWorker.nextId();
    }

    public String getSecurityKey() {
        return securityKey;
    }

    public CaidKeyModel getCaidKey() {
        return this.caidKey;
    }

}
