/*
 * Callbacks, one for each message class that Resolver can return; Example routes every one of them
 * to a single printing method.
 */
package rk.netDevice.sdk.p2;

public interface IDataListener {

    void receiveLoginData(LoginData data);

    void receiveHeartbeatData(HeartbeatData data);

    void receiveRealtimeData(RealTimeData data);

    void receiveStoreData(StoreData data);

    void receiveTelecontrolAck(TelecontrolAck data);

    void receiveTimmingAck(TimmingAck data);

    void receiveParamIds(ParamIdsData data);

    void receiveParam(ParamData data);

    void receiveWriteParamAck(WriteParamAck data);

    void receiveTransDataAck(TransDataAck data);
}
