/*
 * Runs a server on the port given as the first argument, optionally loading a parameter type file,
 * and prints every received message. All listener callbacks funnel into receive, which
 * RSServerTest overrides to collect messages instead of printing them.
 */
package rk.netDevice.sdk.p2;

import java.lang.reflect.Field;
import java.util.Arrays;

//参数: 端口 [参数文件]
public class Example implements IDataListener {

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(args[0]);
        RSServer server = args.length > 1 ? RSServer.Initiate(port, args[1]) : RSServer.Initiate(port);
        server.setTimeoutPeriod(60);
        server.addDataListener(new Example());
        server.start();
    }

    protected void receive(IData data) {
        // deviceId is printed separately because getDeclaredFields lists only the fields declared
        // by the concrete class, not the one in IData.
        String line = data.getClass().getSimpleName() + " deviceId=" + data.getDeviceId();
        try {
            for (Field field : data.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                Object value = field.get(data);
                // float arrays are expanded because their own toString shows no values. Lists
                // print through their toString, so ParamData shows its items as id=value.
                line += " " + field.getName() + "=" + (value instanceof float[] ? Arrays.toString((float[]) value) : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        System.out.println(line);
    }

    public void receiveLoginData(LoginData data) {
        receive(data);
    }

    public void receiveHeartbeatData(HeartbeatData data) {
        receive(data);
    }

    public void receiveRealtimeData(RealTimeData data) {
        receive(data);
    }

    public void receiveStoreData(StoreData data) {
        receive(data);
    }

    public void receiveTelecontrolAck(TelecontrolAck data) {
        receive(data);
    }

    public void receiveTimmingAck(TimmingAck data) {
        receive(data);
    }

    public void receiveParamIds(ParamIdsData data) {
        receive(data);
    }

    public void receiveParam(ParamData data) {
        receive(data);
    }

    public void receiveWriteParamAck(WriteParamAck data) {
        receive(data);
    }

    public void receiveTransDataAck(TransDataAck data) {
        receive(data);
    }
}
