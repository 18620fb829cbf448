/*
 * Message that Resolver builds from code 0x01, carrying only the device id.
 */
package rk.netDevice.sdk.p2;

public class LoginData extends IData {

    public LoginData(int deviceId) {
        super(deviceId);
    }
}
