/*
 * Builds outgoing protocol-2 frames. Each public method picks a function code and packs its
 * arguments big-endian. frame then adds the fixed header and the trailing checksum that
 * LengthFieldBasedFrameDecoderWithRkV2Check and Resolver expect. Parameter values are encoded by
 * the type that ParamManager gives for their id.
 */
package rk.netDevice.sdk.p2;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;

public class Command {

    public static byte[] getAck(IData data) {
        // The ack reuses the incoming code, which is the position in this list plus one: LoginData
        // gets 1, HeartbeatData 2, RealTimeData 3 and StoreData 4. Any other class gives -1 + 1 =
        // 0, and so no ack.
        int code = Arrays.asList(LoginData.class, HeartbeatData.class, RealTimeData.class, StoreData.class).indexOf(data.getClass()) + 1;
        return code == 0 ? null : frame(data.getDeviceId(), code);
    }

    public static byte[] getCallStoreData(int deviceId) {
        return frame(deviceId, 0x04);
    }

    public static byte[] getTelecontrolData(int deviceId, int relayId, int opt, int optTime) {
        // optTime goes out high byte first, so 300 is sent as 0x01 0x2C, and only its low 16 bits
        // are sent.
        return frame(deviceId, 0x05, (byte) relayId, (byte) opt, (byte) (optTime >> 8), (byte) optTime);
    }

    public static byte[] getTimmingData(int deviceId) {
        LocalDateTime now = LocalDateTime.now();
        return frame(deviceId, 0x06, (byte) (now.getYear() - 2000), (byte) now.getMonthValue(), (byte) now.getDayOfMonth(),
                (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond());
    }

    public static byte[] CallParamList(int deviceId) {
        return frame(deviceId, 0x07);
    }

    public static byte[] CallParam(int deviceId, List<Short> paramIds) {
        ByteBuffer data = ByteBuffer.allocate(paramIds.size() * 2);
        paramIds.forEach(data::putShort);
        return frame(deviceId, 0x08, data.array());
    }

    public static byte[] WriteParam(int deviceId, List<ParamItem> parameters) {
        // Items that don't fit in 243 bytes throw BufferOverflowException. Each item takes two id
        // bytes, one length byte and the value, so a float item takes 7 bytes.
        ByteBuffer data = ByteBuffer.allocate(243);
        for (ParamItem item : parameters) {
            byte[] value = valueBytes(item);
            data.putShort((short) item.getParamId()).put((byte) value.length).put(value);
        }
        return frame(deviceId, 0x09, Arrays.copyOf(data.array(), data.position()));
    }

    public static byte[] Trans(int deviceId, String hexData) {
        return frame(deviceId, 0x0A, ByteBufUtil.decodeHexDump(hexData));
    }

    private static byte[] valueBytes(ParamItem item) {
        String type = ParamManager.getType(item.getParamId()), value = item.getValue();
        if (type.equals("int"))
            return ByteBuffer.allocate(4).putInt(Integer.parseInt(value)).array();
        if (type.equals("float"))
            return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value)).array();
        return ByteBufUtil.decodeHexDump(value);
    }

    private static byte[] frame(int deviceId, int code, byte... data) {
        // The layout is 0xAA, 2, a four-byte device id, the code, two zero bytes, one length byte,
        // the data, then a two-byte checksum over everything before it, so an empty frame is 12
        // bytes.
        ByteBuffer frame = ByteBuffer.allocate(12 + data.length).put((byte) 0xAA).put((byte) 2).putInt(deviceId).put((byte) code)
                .putShort((short) 0).put((byte) data.length).put(data);
        return frame.putShort((short) checksum(frame.array(), 10 + data.length)).array();
    }

    static int checksum(byte[] frame, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
