/*
 * Each taskRequest() call returns a new DataRequest context to fill and fire.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface DataRequestFactory extends RequestFactory {
	DataRequest taskRequest();
}
