/*
 * Message with code 0x03: the device id and one float for each four data bytes.
 */
package rk.netDevice.sdk.p2;

public class RealTimeData extends IData {

    private float[] values;

    public RealTimeData(int deviceId, float[] values) {
        super(deviceId);
        this.values = values;
    }

    public float[] getValues() {
        return values;
    }
}
