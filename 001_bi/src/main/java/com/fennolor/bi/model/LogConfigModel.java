/*
 * Carries logging settings: output directories, a Kafka switch for ops logs, a date format string,
 * step-id lists held as raw strings, and a per-project timezone offset map. The accessors and
 * toString are written by hand, so Lombok @Data only adds equals, hashCode and a no-argument
 * constructor here.
 */
package com.fennolor.bi.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

@Data
public class LogConfigModel {
    private String fileRoot;
    private String opsFileRoot;
    /**
     * A primitive boolean, so it defaults to false when the setting is never supplied.
     */
    private boolean opsLogToKafka;
    private String downloaderFileRoot;
    private String dateFormat;
    private String sendStepGameIds;
    private String sendStepProjectIds;
    // 项目ID对应的时区偏移
    private Map<Integer, Integer> projectTimezoneMap = new HashMap<>();

    /**
     * Replaces the Lombok-generated toString, printing every field including the map's entries.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("LogConfigModel [");
        sb.append("fileRoot=").append(fileRoot);
        sb.append(", opsFileRoot=").append(opsFileRoot);
        sb.append(", opsLogToKafka=").append(opsLogToKafka);
        sb.append(", downloaderFileRoot=").append(downloaderFileRoot);
        sb.append(", dateFormat=").append(dateFormat);
        sb.append(", sendStepGameIds=").append(sendStepGameIds);
        sb.append(", sendStepProjectIds=").append(sendStepProjectIds);
        sb.append(", projectTimezoneMap=").append(projectTimezoneMap);
        sb.append(']');
        return sb.toString();
    }

    public String getFileRoot() {
        return fileRoot;
    }

    public String getOpsFileRoot() {
        return opsFileRoot;
    }

    public boolean isOpsLogToKafka() {
        return opsLogToKafka;
    }

    public String getDownloaderFileRoot() {
        return downloaderFileRoot;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getSendStepGameIds() {
        return sendStepGameIds;
    }

    public String getSendStepProjectIds() {
        return sendStepProjectIds;
    }

    /**
     * Returns the live map, not a copy, so callers that put entries change this config's state.
     */
    public Map<Integer, Integer> getProjectTimezoneMap() {
        return projectTimezoneMap;
    }

    public void setFileRoot(String fileRoot) {
        this.fileRoot = fileRoot;
    }

    public void setOpsFileRoot(String opsFileRoot) {
        this.opsFileRoot = opsFileRoot;
    }

    public void setOpsLogToKafka(boolean opsLogToKafka) {
        this.opsLogToKafka = opsLogToKafka;
    }

    public void setDownloaderFileRoot(String downloaderFileRoot) {
        this.downloaderFileRoot = downloaderFileRoot;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setSendStepGameIds(String sendStepGameIds) {
        this.sendStepGameIds = sendStepGameIds;
    }

    public void setSendStepProjectIds(String sendStepProjectIds) {
        this.sendStepProjectIds = sendStepProjectIds;
    }

    public void setProjectTimezoneMap(Map<Integer, Integer> projectTimezoneMap) {
        this.projectTimezoneMap = projectTimezoneMap;
    }
}
