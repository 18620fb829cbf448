/*
 * Reply to a parameter write (code 0x09), successful when its data byte is 1.
 */
package rk.netDevice.sdk.p2;

public class WriteParamAck extends IData {

    private boolean success;

    public WriteParamAck(int deviceId, boolean success) {
        super(deviceId);
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
