/*
 * Sends frames to each connection one at a time. exec queues an action, and next writes the head
 * of the queue, then waits that action's delay before trying the next one. lock holds a queue
 * until unlock, which sends at once if nothing is waiting.
 */
package rk.netDevice.sdk.p2.controlQueue;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public class ControlQueueManager {

    private static final ControlQueueManager instance = new ControlQueueManager();

    private final Map<ChannelHandlerContext, ChannelQueue> queues = new ConcurrentHashMap<>();

    public static ControlQueueManager getInstance() {
        return instance;
    }

    public void exec(ChannelHandlerContext ctx, ControlAction action) {
        queues.computeIfAbsent(ctx, key -> new ChannelQueue()).add(action);
        // next runs on the connection's executor, as do the scheduled follow-ups, so the write
        // happens there rather than on the caller's thread.
        ctx.executor().execute(() -> next(ctx));
    }

    public void lock(ChannelHandlerContext ctx) {
        queues.computeIfAbsent(ctx, key -> new ChannelQueue()).locked = true;
    }

    public void unlock(ChannelHandlerContext ctx) {
        ChannelQueue queue = queues.get(ctx);
        if (queue != null) {
            queue.locked = false;
            next(ctx);
        }
    }

    public void remove(ChannelHandlerContext ctx) {
        queues.remove(ctx);
    }

    private void next(ChannelHandlerContext ctx) {
        ChannelQueue queue = queues.get(ctx);
        if (queue == null || queue.locked || queue.waiting || queue.isEmpty())
            return;
        ControlAction action = queue.poll();
        queue.waiting = true;
        ctx.writeAndFlush(Unpooled.wrappedBuffer(action.getData()));
        // The delay counts from the write call, so a 1000 ms delay holds the next frame back for
        // at least a second. If remove ran in the meantime, the follow-up finds no queue and
        // stops.
        ctx.executor().schedule(() -> {
            queue.waiting = false;
            next(ctx);
        }, action.getDelay(), TimeUnit.MILLISECONDS);
    }

    private static class ChannelQueue extends ConcurrentLinkedQueue<ControlAction> {

        private boolean locked;

        private boolean waiting;
    }
}
