/*
 * Both calls are instance requests, so each must be bound to a DeviceProxy with using() before
 * firing. The server then runs register or unregister on that Device.
 */
package com.belvemex.onthejob.sync.shared;

import com.google.web.bindery.requestfactory.shared.InstanceRequest;
import com.google.web.bindery.requestfactory.shared.RequestContext;
import com.google.web.bindery.requestfactory.shared.ServiceName;

@ServiceName(value = "com.belvemex.onthejob.sync.server.gcm.Device")
public interface DeviceRequest extends RequestContext {
	InstanceRequest<DeviceProxy, Void> register();
	InstanceRequest<DeviceProxy, Void> unregister();
}
