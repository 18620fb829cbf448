/*
 * One frame for ControlQueueManager to send, with the milliseconds to wait after sending it before
 * the next frame on that connection.
 */
package rk.netDevice.sdk.p2.controlQueue;

public class ControlAction {

    private byte[] data;

    private int delay;

    public ControlAction(int deviceId, String name, byte[] data, int delay) {
        this.data = data;
        this.delay = delay;
    }

    public byte[] getData() {
        return data;
    }

    public int getDelay() {
        return delay;
    }
}
