// A stand-in for a networked field device (hardware that can't be had here): speaks the device side of protocol
// version 2 to an RSServer. Run: java stubs/Device.java HOST PORT DEVICE_ID [INTERVAL_SECONDS]

import java.io.*;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.*;

public class Device {

    static OutputStream out;

    static int deviceId, unacked;

    static Map<Integer, byte[]> params = new TreeMap<>();

    static List<byte[]> records = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        var socket = new Socket(args[0], Integer.parseInt(args[1]));
        out = socket.getOutputStream();
        deviceId = Integer.parseInt(args[2]);
        long interval = args.length > 3 ? Long.parseLong(args[3]) : 10;
        params.put(1, ByteBuffer.allocate(4).putInt(30).array());
        params.put(2, ByteBuffer.allocate(4).putFloat(25.5f).array());
        params.put(3, new byte[]{0x0A, 0x0B});
        for (int i = 3; i > 0; i--) {
            var t = LocalDateTime.now().minusHours(i);
            records.add(ByteBuffer.allocate(14).put(new byte[]{(byte) (t.getYear() - 2000), (byte) t.getMonthValue(),
                    (byte) t.getDayOfMonth(), (byte) t.getHour(), 0, 0}).put(readings()).array());
        }
        send(0x01);
        new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(interval * 1000);
                    send(0x03, readings());
                    send(0x02);
                }
            } catch (Exception e) {
                System.exit(0);
            }
        }).start();
        var in = socket.getInputStream();
        for (byte[] head; (head = in.readNBytes(10)).length == 10; ) {
            byte[] data = in.readNBytes(head[9] & 0xFF);
            in.readNBytes(2);
            System.out.println("got code " + head[6] + ", data " + Arrays.toString(data));
            answer(head[6], ByteBuffer.wrap(data), ByteBuffer.allocate(243));
        }
        System.exit(0);
    }

    static void answer(int code, ByteBuffer data, ByteBuffer answer) throws IOException {
        switch (code) {
            case 0x04 -> { // a call when no record sent waits for its ack
                unacked = unacked == 0 ? records.size() : unacked - 1;
                if (unacked == 0)
                    return;
                answer.put(records.get(records.size() - unacked));
            }
            case 0x05 -> {
                int relayId = data.get();
                answer.put((byte) relayId).put((byte) (relayId > 0 && relayId <= 4 ? 1 : 0));
            }
            case 0x06 -> answer.put((byte) 1);
            case 0x07 -> params.keySet().forEach(id -> answer.putShort(id.shortValue()));
            case 0x08 -> {
                while (data.hasRemaining()) {
                    short id = data.getShort();
                    var value = params.get((int) id);
                    if (value != null)
                        answer.putShort(id).put((byte) value.length).put(value);
                }
            }
            case 0x09 -> {
                boolean ok = true;
                while (data.hasRemaining()) {
                    int id = data.getShort();
                    byte[] value = new byte[data.get() & 0xFF];
                    data.get(value);
                    ok &= params.replace(id, value) != null;
                }
                answer.put((byte) (ok ? 1 : 0));
            }
            case 0x0A -> answer.put(data);
            default -> {
                return;
            }
        }
        send(code, Arrays.copyOf(answer.array(), answer.position()));
    }

    static byte[] readings() {
        return ByteBuffer.allocate(8).putFloat(20 + (float) Math.random()).putFloat(50 + (float) Math.random()).array();
    }

    static synchronized void send(int code, byte... data) throws IOException {
        var frame = ByteBuffer.allocate(12 + data.length).put((byte) 0xAA).put((byte) 2).putInt(deviceId).put((byte) code)
                .putShort((short) 0).put((byte) data.length).put(data);
        int sum = 0;
        for (int i = 0; i < frame.position(); i++) {
            sum += frame.get(i) & 0xFF;
        }
        out.write(frame.putShort((short) sum).array());
    }
}
