/*
 * Base of every decoded message; holds the device id taken from frame bytes 2 to 5.
 */
package rk.netDevice.sdk.p2;

public abstract class IData {

    private int deviceId;

    protected IData(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceId() {
        return deviceId;
    }
}
