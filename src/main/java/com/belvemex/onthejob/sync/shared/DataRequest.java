/*
 * Every call here is sent to the server data service named by the annotation, and proxies passed
 * in or returned are DataProxy value copies. Nothing reaches the server until the context is
 * fired, and one context can batch several calls.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

import java.util.List;

// Client-side RequestContext subinterface, defining all the available data operations
@ServiceName(value = "com.belvemex.onthejob.sync.server.DataService")
public interface DataRequest extends RequestContext {

	Request<List<DataProxy>>	updateTasks(String userEmail, List<DataProxy> updated, Boolean isAdmin);
	Request<DataProxy>			reset(String userEmail, Boolean isNotified);
	Request<List<DataProxy>>	queryTasks(String userEmail, int queryMode, String lastMessageFireTime, long localVersion, List<String> schemaNames, boolean isAdmin);
	/**
	 * These two overloads return a single String instead of proxies. The second one takes
	 * requiredReaders in place of localVersion and schemaNames.
	 */
	Request<String>				queryPackedTasks(String userEmail, int queryMode, String lastMessageFireTime, long localVersion, List<String> schemaNames, boolean isAdmin);
	Request<String>				queryPackedTasks(String userEmail, int queryMode, String lastMessageFireTime, List<String> requiredReaders, boolean isAdmin);
	
	Request<DataProxy> firstUploadLock(String sourceId, int queryMode, String lastMessageFireTime);
	Request<List<DataProxy>>	requestResourceWrite(String userEmail, List<DataProxy> tasks);
	/**
	 * Sends tasks already packed into one serialized string rather than as a DataProxy list.
	 */
	Request<String>	updatePackedTasks(String userEmail, String packedAndSerializedTasks, Boolean isAdmin);
	Request<String> reportChatMsgViewed(String userEmail, String msgIdsCSV);

	/**
	 * These Void calls report only success or failure through the receiver.
	 */
	Request<Void> updateReaders(String userEmail, List<String> readerEmails);
	Request<Void> sendC2dm(String userEmail, List<String> newTaskIds);
}
