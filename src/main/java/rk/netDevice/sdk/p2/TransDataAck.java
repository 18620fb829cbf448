/*
 * Reply with code 0x0A: the device id and its data bytes as a hex string.
 */
package rk.netDevice.sdk.p2;

public class TransDataAck extends IData {

    private String hexData;

    public TransDataAck(int deviceId, String hexData) {
        super(deviceId);
        this.hexData = hexData;
    }

    public String getHexData() {
        return hexData;
    }
}
