/*
 * Each deviceRequest() call returns a new DeviceRequest context to fill and fire.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.RequestFactory;

public interface DeviceRequestFactory extends RequestFactory {
	DeviceRequest deviceRequest();
}
