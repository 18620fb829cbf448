/*
 * Reply to the time-setting command (code 0x06), successful when its data byte is 1.
 */
package rk.netDevice.sdk.p2;

public class TimmingAck extends IData {

    private boolean success;

    public TimmingAck(int deviceId, boolean success) {
        super(deviceId);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
