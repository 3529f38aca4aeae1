/*
 * Stands in for the product's sync server, which can't be had here: the push device registration that
 * DeviceProxy and DeviceRequest name (register / unregister of a device's FCM token for the logged-in
 * account).
 */
package com.belvemex.onthejob.sync.server.gcm;

import com.belvemex.onthejob.sync.server.SyncServer;

/**
 * One device of an account; register() and unregister() act on the device sent with the request.
 */
public class Device {
    private String deviceId;
    private String deviceRegistrationId;
    private String deviceDescription;

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceRegistrationId() { return deviceRegistrationId; }
    public void setDeviceRegistrationId(String deviceRegistrationId) { this.deviceRegistrationId = deviceRegistrationId; }
    public String getDeviceDescription() { return deviceDescription; }
    public void setDeviceDescription(String deviceDescription) { this.deviceDescription = deviceDescription; }

    public void register() {
        SyncServer.registerDevice(this, true);
    }

    public void unregister() {
        SyncServer.registerDevice(this, false);
    }
}
