/*
 * Starts a real server on a free port and runs stubs/Device.java as device 1001, sending every
 * second. Each request is checked by waiting for the matching message caught by a listener. All
 * messages share one queue, and next skips unrelated ones such as heartbeats.
 */
package rk.netDevice.sdk.p2;

import org.junit.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.*;

import static org.junit.Assert.*;

public class RSServerTest {

    private static final int DEVICE = 1001;

    private static final BlockingQueue<IData> received = new LinkedBlockingQueue<>();

    private static RSServer server;

    private static int port;

    private static Process device;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 picks a free port. Starting the server on it while this socket still holds it
        // must throw BindException, and server stays set for the later start.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
            server = RSServer.Initiate(port, "params.properties");
            server.start();
            fail("started on a port in use");
        } catch (BindException e) {
        }
        server.setTimeoutPeriod(3);
        server.addDataListener(new Example() {
            protected void receive(IData data) {
                received.add(data);
            }
        });
        new Thread(() -> {
            try {
                server.start();
            } catch (InterruptedException e) {
            }
        }).start();
        device = new ProcessBuilder("java", "stubs/Device.java", "localhost", "" + port, "" + DEVICE, "1").start();
        next(LoginData.class);
    }

    @AfterClass
    public static void stop() {
        device.destroy();
        server.stop();
    }

    @Test
    public void deviceSendsHeartbeatAndRealTimeData() throws Exception {
        next(HeartbeatData.class);
        assertEquals(2, next(RealTimeData.class).getValues().length);
    }

    @Test
    public void telecontrol() throws Exception {
        assertTrue(server.telecontrol(DEVICE, 1, 1, 0) && server.telecontrol(DEVICE, 9, 1, 0));
        assertTrue(next(TelecontrolAck.class).isSuccess());
        long first = System.nanoTime();
        // The second command is expected to wait behind the first, so its ack arrives more than
        // 0.7 s later.
        assertFalse(next(TelecontrolAck.class).isSuccess());
        assertTrue(System.nanoTime() - first > 700000000);
        assertFalse(server.telecontrol(9999, 1, 1, 0));
    }

    @Test
    public void timming() throws Exception {
        assertTrue(server.timming(DEVICE) && next(TimmingAck.class).isSuccess());
    }

    @Test
    public void callStoreData() throws Exception {
        assertTrue(server.callStoreData(DEVICE));
        long hour = 3600000, first = next(StoreData.class).getTime().getTime();
        // The device dates its records 3, 2 and 1 hours back with minutes zeroed, so the first is
        // 3 to 4 hours old, which falls within 3.5 ± 0.6 hours.
        assertEquals(3.5 * hour, System.currentTimeMillis() - first, 0.6 * hour);
        // Command.getAck acks a StoreData with code 4, the same code as a call, and the test
        // expects the next records to arrive with no further call.
        for (int i = 1; i < 3; i++) {
            StoreData record = next(StoreData.class);
            assertEquals(first + i * hour, record.getTime().getTime());
            assertEquals(2, record.getValues().length);
        }
    }

    @Test
    public void readAndWriteParams() throws Exception {
        assertTrue(server.callParamList(DEVICE));
        assertEquals(Arrays.asList(1, 2, 3), next(ParamIdsData.class).getParamIds());
        assertTrue(server.callParam(DEVICE, 1));
        // 30 and 25.5 print as decimals only if params.properties types ids 1 and 2 as int and
        // float; id 3 shows as hex.
        assertEquals("[1=30]", params());
        assertTrue(server.callParam(DEVICE, Arrays.asList(2, 3)));
        assertEquals("[2=25.5, 3=0a0b]", params());
        assertTrue(server.writeParam(DEVICE, Arrays.asList(new ParamItem(2, "-7.25"), new ParamItem(3, "0c"))));
        assertTrue(next(WriteParamAck.class).isSuccess());
        assertTrue(server.callParam(DEVICE, Arrays.asList(2, 3)));
        assertEquals("[2=-7.25, 3=0c]", params());
        assertTrue(server.writeParam(DEVICE, Arrays.asList(new ParamItem(7, "01"))));
        assertFalse(next(WriteParamAck.class).isSuccess());
    }

    @Test
    public void trans() throws Exception {
        assertTrue(server.trans(DEVICE, "0102ff"));
        assertEquals("0102ff", next(TransDataAck.class).getHexData());
        assertFalse(server.trans(DEVICE, "xyz"));
    }

    @Test
    public void wrongChecksumUnknownCodeAndSilence() throws Exception {
        try (Socket socket = new Socket("localhost", port); Socket silent = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            byte[] bad = frame(2002, 0x01), login = frame(2001, 0x01);
            // The raised checksum byte makes the decoder drop this frame. The login after it must
            // still be acked, and that ack equals the login frame byte for byte.
            bad[11]++;
            out.write(bad);
            out.write(login);
            assertArrayEquals(login, socket.getInputStream().readNBytes(12));
            out.write(frame(2001, 0x7F));
            // An unknown code is expected to close the connection. With timeout period 3 set, a
            // silent connection is expected to be closed within 10 seconds.
            assertEquals(-1, socket.getInputStream().read());
            silent.setSoTimeout(10000);
            assertEquals(-1, silent.getInputStream().read());
        }
    }

    private static <T extends IData> T next(Class<T> type) throws InterruptedException {
        // One deadline covers skipped messages too, so the total wait stays about 20 seconds; a
        // timeout gives null and fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            IData data = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            assertNotNull("no " + type.getSimpleName(), data);
            if (type.isInstance(data))
                return type.cast(data);
        }
    }

    private static String params() throws InterruptedException {
        return next(ParamData.class).getParameters().toString();
    }

    private static byte[] frame(int deviceId, int code) {
        // Builds empty frames only. Bytes 7 to 9 stay zero, and the checksum is 0xAC for the first
        // two bytes plus the code and the two low id bytes, so device 2001 with code 1 gives 172 +
        // 1 + 7 + 209 = 389.
        return ByteBuffer.allocate(12).put((byte) 0xAA).put((byte) 2).putInt(deviceId).put((byte) code)
                .putShort(10, (short) (0xAC + code + deviceId / 256 + deviceId % 256)).array();
    }
}
