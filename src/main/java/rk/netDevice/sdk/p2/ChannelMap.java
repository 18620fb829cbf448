/*
 * Keeps one process-wide map from device id to a {context, number} pair, so a device can be found
 * by id and all entries for a connection dropped when it goes away.
 */
package rk.netDevice.sdk.p2;

import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelMap {

    private static final ChannelMap instance = new ChannelMap();

    private final Map<Integer, Object[]> channels = new ConcurrentHashMap<>();

    public static ChannelMap getInstance() {
        return instance;
    }

    public void put(int deviceId, ChannelHandlerContext ctx, int number) {
        channels.put(deviceId, new Object[]{ctx, number});
    }

    public void remove(ChannelHandlerContext ctx) {
        channels.values().removeIf(channel -> channel[0] == ctx);
    }
}
