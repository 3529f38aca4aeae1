/*
 * Client copy of a server value object, passed by value through the services in this package. It
 * carries a row's kind, key name and id, column and value lists, several viewer lists and sync
 * bookkeeping such as transaction id and data version. Being a ValueProxy, it has no identity on
 * the client, so any change travels back as a whole copy inside a request.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.ProxyForName;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

import java.util.List;

// Metadata for the entity we are querying from the server
@ProxyForName(value = "com.belvemex.onthejob.sync.server.Data", locator = "com.belvemex.onthejob.sync.server.DataLocator")
public interface DataProxy extends ValueProxy {
	public String getKeyKind();
	/**
	 * The parameter is named tableName, but it sets the same property that getKeyKind reads.
	 */
	public void setKeyKind(String tableName);

	public Long getId();
	public void setId(Long id);
	
	public String getKeyName();
	public void setKeyName(String keyName);
	
	public List<String> getValues();
	public void setValues(List<String> values);
	
	public String getChangedBy();
	public void setChangedBy(String changedBy);

	public List<String> getCols();
	public void setCols(List<String> cols);
	
	/**
	 * Primitive int, so an unset result reads as 0 rather than null.
	 */
	public int getResult();
	public void setResult(int result);
	
	public List<String> getJobViewers();
	public void setJobViewers(List<String> jobViewers);
	
	public List<String> getUpdatedViewers();
	public void setUpdatedViewers(List<String> updatedViewers);
	
	public Long getReadTransId();
	public void setReadTransId(Long readTransId);
	
	public String getRemoteOwnerEmail();
	public void setRemoteOwnerEmail(String remoteOwnerEmail);
	
	public String getSourceId();
	public void setSourceId(String sourceId);
	
	public String getAction();
	public void setAction(String action);

	public Long getSize();
	public void setSize(Long size);
	
	/**
	 * Getter and setter order does not matter; RequestFactory pairs them by property name.
	 */
	public void setSysViewers(List<String> sysViewers);
	public List<String> getSysViewers();
	
	public void setJobRecordsViewers(List<String> jobRecordsViewers);
	public List<String> getJobRecordsViewers();
	
	public void setSqliteDataVersion(Long sqliteDataVersion);
	public Long getSqliteDataVersion();
}
