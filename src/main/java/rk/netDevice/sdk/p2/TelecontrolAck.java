/*
 * Reply to a relay command (code 0x05): the relay id from the first data byte, unsigned, and
 * success when the second byte is 1.
 */
package rk.netDevice.sdk.p2;

public class TelecontrolAck extends IData {

    private int relayId;

    private boolean success;

    public TelecontrolAck(int deviceId, int relayId, boolean success) {
        super(deviceId);
        this.relayId = relayId;
        this.success = success;
    }

    public int getRelayId() {
        return relayId;
    }

    public boolean isSuccess() {
        return success;
    }
}
