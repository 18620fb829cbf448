/*
 * Reverses Command. It picks the message class from byte 6, takes the device id from bytes 2 to 5,
 * and reads the data from byte 10 onward for the length held in byte 9. An unknown code gives
 * null.
 */
package rk.netDevice.sdk.p2;

import io.netty.buffer.ByteBufUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class Resolver {

    public static IData Convert(byte[] req) {
        int deviceId = ByteBuffer.wrap(req, 2, 4).getInt();
        // The buffer starts at position 10 and its limit is 10 plus the length, so relative reads
        // stay inside the data and the checksum is never read.
        ByteBuffer data = ByteBuffer.wrap(req, 10, req[9] & 0xFF);
        switch (req[6]) {
            case 0x01:
                return new LoginData(deviceId);
            case 0x02:
                return new HeartbeatData(deviceId);
            case 0x03:
                return new RealTimeData(deviceId, values(data));
            case 0x04:
                // Java evaluates arguments left to right, so the six time bytes are read in the
                // order year, month, day, hour, minute, second, before values takes the rest. The
                // month is lowered by one because GregorianCalendar counts months from 0.
                return new StoreData(deviceId, new GregorianCalendar(2000 + data.get(), data.get() - 1, data.get(), data.get(), data.get(), data.get()).getTime(), values(data));
            case 0x05:
                return new TelecontrolAck(deviceId, data.get() & 0xFF, data.get() == 1);
            case 0x06:
                return new TimmingAck(deviceId, data.get() == 1);
            case 0x07:
                List<Integer> paramIds = new ArrayList<>();
                while (data.hasRemaining()) {
                    paramIds.add(data.getShort() & 0xFFFF);
                }
                return new ParamIdsData(deviceId, paramIds);
            case 0x08:
                List<ParamItem> parameters = new ArrayList<>();
                while (data.hasRemaining()) {
                    int paramId = data.getShort() & 0xFFFF;
                    byte[] value = new byte[data.get() & 0xFF];
                    data.get(value);
                    parameters.add(new ParamItem(paramId, valueString(paramId, value)));
                }
                return new ParamData(deviceId, parameters);
            case 0x09:
                return new WriteParamAck(deviceId, data.get() == 1);
            case 0x0A:
                return new TransDataAck(deviceId, ByteBufUtil.hexDump(req, 10, req[9] & 0xFF));
            default:
                return null;
        }
    }

    private static float[] values(ByteBuffer data) {
        // Trailing bytes that don't make a full float are dropped, so 10 bytes give 2 values.
        float[] values = new float[data.remaining() / 4];
        data.asFloatBuffer().get(values);
        return values;
    }

    private static String valueString(int paramId, byte[] value) {
        String type = ParamManager.getType(paramId);
        ByteBuffer buffer = ByteBuffer.wrap(value);
        // Mirrors Command.valueBytes. An int or float value shorter than 4 bytes throws
        // BufferUnderflowException.
        return type.equals("int") ? "" + buffer.getInt() : type.equals("float") ? "" + buffer.getFloat() : ByteBufUtil.hexDump(value);
    }
}
