/*
 * Wraps a connected scanner client. The GUID is read live from the client, while name, firmware
 * version and battery level are cached fields that stay null or 0 until set. ScannerManager's
 * FirmwareCallback fills them in after asynchronous property reads.
 */
package com.welviro.oetouch.scanner;

import com.socketmobile.capture.client.DeviceClient;

public class ScannerDevice {
    private DeviceClient client;
    private String deviceName;
    private String firmwareVersion;
    /**
     * 0 both before any read and after a failed read.
     */
    private int batteryLevel;

    public ScannerDevice(DeviceClient client) {
        this.client = client;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceGuid() {
        return client.getDeviceGuid();
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
}
