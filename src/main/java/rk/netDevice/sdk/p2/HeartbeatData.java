/*
 * Message that Resolver builds from code 0x02; it carries only the device id.
 */
package rk.netDevice.sdk.p2;

public class HeartbeatData extends IData {

    public HeartbeatData(int deviceId) {
        super(deviceId);
    }
}
