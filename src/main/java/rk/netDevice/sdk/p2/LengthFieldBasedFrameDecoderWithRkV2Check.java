/*
 * Cuts frames by their length field and drops any frame whose first two bytes aren't 0xAA and 2,
 * or whose last two bytes don't equal Command.checksum of the rest.
 */
package rk.netDevice.sdk.p2;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class LengthFieldBasedFrameDecoderWithRkV2Check extends LengthFieldBasedFrameDecoder {

    public LengthFieldBasedFrameDecoderWithRkV2Check(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment,
            int initialBytesToStrip) {
        super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
    }

    @Override
    protected ByteBuf extractFrame(ChannelHandlerContext ctx, ByteBuf buffer, int index, int length) {
        byte[] frame = ByteBufUtil.getBytes(buffer, index, length);
        // The checks read from index, so no bytes may be stripped. A null return skips the frame,
        // and decoding carries on with the next one.
        if (frame[0] != (byte) 0xAA || frame[1] != 2 || buffer.getUnsignedShort(index + length - 2) != Command.checksum(frame, length - 2))
            return null;
        return super.extractFrame(ctx, buffer, index, length);
    }
}
