/*
 * Stands in for the product's sync server, which can't be had here: its record type, the domain class of
 * sync.shared.DataProxy (a table row, or a server answer in cols/values).
 */
package com.belvemex.onthejob.sync.server;

import java.util.List;

/**
 * One record as the RequestFactory server side reads and writes it through DataProxy.
 */
public class Data {
    private String keyKind;
    private Long id;
    private String keyName;
    private List<String> values;
    private String changedBy;
    private List<String> cols;
    private int result;
    private List<String> jobViewers;
    private List<String> updatedViewers;
    private Long readTransId;
    private String remoteOwnerEmail;
    private String sourceId;
    private String action;
    private Long size;
    private List<String> sysViewers;
    private List<String> jobRecordsViewers;
    private Long sqliteDataVersion;

    public String getKeyKind() { return keyKind; }
    public void setKeyKind(String keyKind) { this.keyKind = keyKind; }
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }
    public List<String> getValues() { return values; }
    public void setValues(List<String> values) { this.values = values; }
    public String getChangedBy() { return changedBy; }
    public void setChangedBy(String changedBy) { this.changedBy = changedBy; }
    public List<String> getCols() { return cols; }
    public void setCols(List<String> cols) { this.cols = cols; }
    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public List<String> getJobViewers() { return jobViewers; }
    public void setJobViewers(List<String> jobViewers) { this.jobViewers = jobViewers; }
    public List<String> getUpdatedViewers() { return updatedViewers; }
    public void setUpdatedViewers(List<String> updatedViewers) { this.updatedViewers = updatedViewers; }
    public Long getReadTransId() { return readTransId; }
    public void setReadTransId(Long readTransId) { this.readTransId = readTransId; }
    public String getRemoteOwnerEmail() { return remoteOwnerEmail; }
    public void setRemoteOwnerEmail(String remoteOwnerEmail) { this.remoteOwnerEmail = remoteOwnerEmail; }
    public String getSourceId() { return sourceId; }
    public void setSourceId(String sourceId) { this.sourceId = sourceId; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public Long getSize() { return size; }
    public void setSize(Long size) { this.size = size; }
    public List<String> getSysViewers() { return sysViewers; }
    public void setSysViewers(List<String> sysViewers) { this.sysViewers = sysViewers; }
    public List<String> getJobRecordsViewers() { return jobRecordsViewers; }
    public void setJobRecordsViewers(List<String> jobRecordsViewers) { this.jobRecordsViewers = jobRecordsViewers; }
    public Long getSqliteDataVersion() { return sqliteDataVersion; }
    public void setSqliteDataVersion(Long sqliteDataVersion) { this.sqliteDataVersion = sqliteDataVersion; }
}
