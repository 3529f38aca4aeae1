/*
 * Value proxy copying the server Device class named in the annotation. It carries a device id,
 * registration id and description, and DeviceRequest's instance calls act on a filled copy.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.ProxyForName;
import com.google.web.bindery.requestfactory.shared.ValueProxy;

@ProxyForName(value = "com.belvemex.onthejob.sync.server.gcm.Device")
public interface DeviceProxy extends ValueProxy {

	public void setDeviceId(String deviceId);
	public String getDeviceId();
	public void setDeviceRegistrationId(String deviceRegistrationId);
	public String getDeviceRegistrationId();
	public void setDeviceDescription(String deviceDescription);
	public String getDeviceDescription();
}
