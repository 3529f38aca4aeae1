/*
 * setPrefs takes no arguments and returns nothing. getPrefs sends run counts and two rating
 * strings and receives one DataProxy.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

@ServiceName(value = "com.belvemex.onthejob.sync.server.RatingsService")
public interface RatingsRequest extends RequestContext {

	Request<Void> setPrefs();
	Request<DataProxy> getPrefs(int sessionRunsCount, int hoursSinceFirstRun, String ratingRequested, String ratingChaptered);
}
