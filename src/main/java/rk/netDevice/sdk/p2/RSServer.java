/*
 * Runs a singleton Netty TCP server that devices connect to, and sends commands back to them. Each
 * accepted socket gets an optional idle timeout, a frame decoder and InboundHandler.
 * InboundHandler turns each frame into an IData, records the sending context under that device id
 * in the static deviceChannel map, writes any ack and then hands the data to registered listeners.
 * The public command methods look up that map by device id. Telecontrol and transparent-data
 * commands go through ControlQueueManager, and the rest are written directly. start() blocks until
 * stop() closes the server channel, and then clears every device mapping.
 */
package rk.netDevice.sdk.p2;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.internal.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import rk.netDevice.sdk.p2.controlQueue.ControlAction;
import rk.netDevice.sdk.p2.controlQueue.ControlQueueManager;

public class RSServer {

    /**
     * The set is iterated on the event loop thread in notifyListeners while callers may add or
     * remove listeners. A listener added twice is stored once because it is a set.
     */
    private Collection<IDataListener> dataListeners = new HashSet<>();

    private static RSServer instance;

    private int timeoutPeriod; //超时断开时间 秒

    private String bindIp; //绑定ip

    private int port; //监听端口

    /**
     * Static, so it is shared by every instance and outlives a single start/stop cycle until
     * start's finally clears it. Each device id maps to the most recent connection that sent it a
     * valid frame.
     */
    private static Map<Integer, ChannelHandlerContext> deviceChannel = new ConcurrentHashMap<>();

    public void addDataListener(IDataListener listener) {
        // The field is initialised at declaration, so this branch only matters if something else
        // has set it to null.
        if (dataListeners == null)
            dataListeners = new HashSet<IDataListener>();
        dataListeners.add(listener);
    }

    /**
     * Read in initChannel, so a new value only affects connections accepted afterwards. A value of
     * zero or less disables the idle handler entirely.
     */
    public void setTimeoutPeriod(int timeout) {
        this.timeoutPeriod = timeout;
    }


    public void removeDataListener(IDataListener listener) {
        if (dataListeners == null)
            return;
        dataListeners.remove(listener);
    }

    private RSServer(int port) {
        this.port = port;
    }

    /**
     * Lazy singleton: only the first Initiate call builds the instance, and later calls return it
     * unchanged, ignoring their port, bind address and parameter path.
     */
    public static RSServer Initiate(int port) {
        if (instance == null)
            instance = new RSServer(port);
        return instance;
    }

    public static RSServer Initiate(int port, String paramFilePath) {
        if (instance == null){
            instance = new RSServer(port);
            // The ParamManager singleton is only created alongside the first RSServer, so a
            // parameter path passed later is never applied.
            ParamManager.getInstance(paramFilePath);
        }

        return instance;
    }

    public static RSServer Initiate(String bindIp, int port) {
        if (instance == null){
            instance = new RSServer(port);
            instance.bindIp = bindIp;
        }

        return instance;
    }

    public static RSServer Initiate(String bindIp, int port, String paramFilePath) {
        if (instance == null){
            instance = new RSServer(port);
            instance.bindIp = bindIp;
            ParamManager.getInstance(paramFilePath);
        }

        return instance;
    }

    /**
     * Published from the thread blocked in start so that stop, called from another thread, can see
     * the bound channel.
     */
    volatile ChannelFuture channelFuture = null;

    private volatile boolean isRunning = false;

    /**
     * Blocks the calling thread for the whole life of the server, so it must be called on a
     * dedicated thread if stop is to be called. A second call while running returns immediately.
     */
    public void start() throws InterruptedException {
        if (isRunning)
            return;

        isRunning = true;
        // A thread count of 0 lets Netty pick its default. The single worker thread means every
        // connection's handlers, and so notifyListeners, run on one thread one after another.
        EventLoopGroup bossGroup = new NioEventLoopGroup(0);
        EventLoopGroup workerGroup = new NioEventLoopGroup(1);
        try {
            ServerBootstrap serverBootstrap = new ServerBootstrap();
            serverBootstrap.group(bossGroup, workerGroup);
            serverBootstrap.channel(NioServerSocketChannel.class);
            serverBootstrap.option(ChannelOption.SO_BACKLOG, 1024);
            serverBootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);

            serverBootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline p = ch.pipeline();
                    if (timeoutPeriod > 0)
                        p.addLast(new IdleStateHandler(0, 0, timeoutPeriod, TimeUnit.SECONDS));
                    // Only complete frames that pass this decoder reach InboundHandler as ByteBuf
                    // messages.
                    p.addLast(new LengthFieldBasedFrameDecoderWithRkV2Check(255, 9, 1, 2, 0));
                    p.addLast(new InboundHandler());
                }
            });

            // An empty or null bindIp binds the port on all local addresses.
            channelFuture = StringUtil.isNullOrEmpty(bindIp) ? serverBootstrap.bind(port).sync() : serverBootstrap.bind(bindIp, port).sync();
            // Waits here until stop() or an error closes the server channel.
            channelFuture.channel().closeFuture().sync();
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            // Runs on both normal shutdown and failure. Device mappings are dropped and isRunning
            // is reset so start can be called again.
            deviceChannel.clear();
            isRunning = false;
        }
    }

    public void stop() {
        // Closing the server channel releases the closeFuture wait in start, which then runs the
        // shutdown in its finally block.
        if (isRunning && channelFuture != null)
            channelFuture.channel().close();
    }

    /**
     * Returns true once the command is handed to the control queue, not when the device
     * acknowledges it. The reply arrives later through receiveTelecontrolAck. Any exception,
     * including one from building the command, yields false.
     */
    public boolean telecontrol(int deviceId, int relayId, int opt, int optTime) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTelecontrolData(deviceId, relayId, opt, optTime);
            ControlAction action = new ControlAction(deviceId, "TelecontrolData", data, 800);
            ControlQueueManager.getInstance().exec(ctx, action);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each of these direct-send commands only reports that the write was queued on the connection.
     * The device's answer comes back through the listener callbacks.
     */
    public boolean timming(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getTimmingData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean callStoreData(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.getCallStoreData(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean callParamList(int deviceId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParamList(deviceId);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean callParam(int deviceId, int paramId) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            List<Short> ids = new ArrayList<>();
            // The id is narrowed to a short, so for example 70000 becomes 4464.
            ids.add((short) paramId);
            byte[] data = Command.CallParam(deviceId, ids);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null list throws inside the try and yields false, while an empty list still sends a
     * request with no ids.
     */
    public boolean callParam(int deviceId, List<Integer> paramIds) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            List<Short> ids = new ArrayList<>();
            for (Integer id : paramIds) {
                ids.add(id.shortValue());
            }
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.CallParam(deviceId, ids);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean writeParam(int deviceId, List<ParamItem> parameters) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            byte[] data = Command.WriteParam(deviceId, parameters);
            ByteBuf bufAck = ctx.alloc().buffer();
            bufAck.writeBytes(data);
            ctx.write(bufAck);
            ctx.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean trans(int deviceId, String hexData) {
        try {
            if (!deviceChannel.containsKey(deviceId))
                return false;
            ChannelHandlerContext ctx = deviceChannel.get(deviceId);
            // Only this method and the queued telecontrol path rely on the control queue. This one
            // also returns false when the stored context's handler has already been removed from
            // its pipeline.
            if (ctx.isRemoved())
                return false;
            byte[] data = Command.Trans(deviceId, hexData);
            ControlAction action = new ControlAction(deviceId, "TransData", data, 800);
            ControlQueueManager.getInstance().exec(ctx, action);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Dispatch matches the exact runtime class name, so a subclass of any of these types, or any
     * other IData type, reaches no listener. Every listener sees each message in iteration order.
     */
    private void notifyListeners(IData data, ChannelHandlerContext ctx) {
        Iterator<IDataListener> iter = dataListeners.iterator();
        while (iter.hasNext()) {
            IDataListener listener = iter.next();
            switch (data.getClass().getName()) {
                case "rk.netDevice.sdk.p2.RealTimeData":
                    listener.receiveRealtimeData((RealTimeData) data);
                    break;
                case "rk.netDevice.sdk.p2.LoginData":
                    listener.receiveLoginData((LoginData) data);
                    break;
                case "rk.netDevice.sdk.p2.StoreData":
                    listener.receiveStoreData((StoreData) data);
                    break;
                case "rk.netDevice.sdk.p2.TelecontrolAck":
                    listener.receiveTelecontrolAck((TelecontrolAck) data);
                    break;
                case "rk.netDevice.sdk.p2.TimmingAck":
                    listener.receiveTimmingAck((TimmingAck) data);
                    break;

                case "rk.netDevice.sdk.p2.ParamIdsData":
                    listener.receiveParamIds((ParamIdsData) data);
                    break;
                case "rk.netDevice.sdk.p2.ParamData":
                    listener.receiveParam((ParamData) data);
                    break;
                case "rk.netDevice.sdk.p2.WriteParamAck":
                    listener.receiveWriteParamAck((WriteParamAck) data);
                    break;

                case "rk.netDevice.sdk.p2.TransDataAck":
                    listener.receiveTransDataAck((TransDataAck) data);
                    break;

                case "rk.netDevice.sdk.p2.HeartbeatData":
                    listener.receiveHeartbeatData((HeartbeatData) data);
                    break;
            }
        }
    }

    class InboundHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            // Only ALL_IDLE is handled here. Other idle states and other events continue down the
            // pipeline.
            if (evt instanceof IdleStateEvent) {
                IdleStateEvent event = (IdleStateEvent) evt;
                if (event.state() == IdleState.ALL_IDLE) {
                    System.out.println("Read idle for too long, closing connection: " + ctx.channel().remoteAddress());
                    ctx.close();
                    return;
                }
            }
            super.userEventTriggered(ctx, evt);
        }


        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            try {
                // The control queue lock for this context is held for the whole read and always
                // released in finally, even when the method returns early after an unparseable
                // frame.
                ControlQueueManager.getInstance().lock(ctx);
                ByteBuf buf = (ByteBuf) msg;
                byte[] req = new byte[buf.readableBytes()];
                buf.readBytes(req);
                IData data = Resolver.Convert(req);
                // A frame the resolver cannot convert closes the connection without ack or
                // notification.
                if (data == null) {
                    ctx.close();
                    return;
                }
                ChannelMap.getInstance().put(data.getDeviceId(), ctx, 1);
                // A device that reconnects replaces its old mapping, and the old connection is
                // closed. The same context sending again leaves the map untouched.
                if (!deviceChannel.containsKey(data.getDeviceId())) {
                    deviceChannel.put(data.getDeviceId(), ctx);
                } else {
                    ChannelHandlerContext old = deviceChannel.get(data.getDeviceId());
                    if (old != ctx) {
                        // The old channel's channelInactive removes entries by context identity,
                        // so it cannot remove the entry written here for the new context.
                        old.close();
                        deviceChannel.put(data.getDeviceId(), ctx);
                    }
                }
                // The ack is flushed before listeners run, so the device is answered even if a
                // listener is slow or throws.
                byte[] ack = Command.getAck(data);
                if (ack != null) {
                    ByteBuf bufAck = ctx.alloc().buffer();
                    bufAck.writeBytes(ack);
                    ctx.write(bufAck);
                    ctx.flush();
                }
                notifyListeners(data, ctx);
            } finally {
                ControlQueueManager.getInstance().unlock(ctx);
                // This handler consumes the frame, so it must release the buffer. Skipping this
                // would leak pooled memory on every message.
                ReferenceCountUtil.release(msg);
            }
        }


        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Matches by value rather than key, because the channel does not know its device id. A
            // context that never sent a valid frame simply matches nothing.
            deviceChannel.entrySet().removeIf(entry -> entry.getValue() == ctx);
            ChannelMap.getInstance().remove(ctx);
            ControlQueueManager.getInstance().remove(ctx);
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            // I/O errors such as a peer reset close the connection, which then runs
            // channelInactive cleanup. Any other exception is passed on to the next handler.
            if (cause instanceof IOException) {
                ctx.close();
            } else {
                ctx.fireExceptionCaught(cause);
            }
        }
    }
}
