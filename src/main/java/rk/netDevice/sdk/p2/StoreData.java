/*
 * A stored record (code 0x04): the device id, the time built from the first six data bytes, and
 * the float values that follow them.
 */
package rk.netDevice.sdk.p2;

import java.util.Date;

public class StoreData extends IData {

    private Date time;

    private float[] values;

    public StoreData(int deviceId, Date time, float[] values) {
        super(deviceId);
        this.time = time;
        this.values = values;
    }

    public Date getTime() {
        return time;
    }

    public float[] getValues() {
        return values;
    }
}
