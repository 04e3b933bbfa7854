/*
 * Netty handler that counts the bytes passing through a channel in both directions and, once per
 * period, reports them as per-second averages. Reads and writes add to two LongAdders. A task on
 * the channel's executor, scheduled on registration and cancelled on unregistration, drains both
 * counters and hands the rates to the RateConsumer.
 */
package com.zenrelor.agent.net;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.FileRegion;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;

public class RateCountingDuplexHandler extends ChannelDuplexHandler {

    private final Duration period;
    private final RateConsumer perSecRateConsumer;
    private final LongAdder read = new LongAdder();
    private final LongAdder written = new LongAdder();
    private ScheduledFuture<?> reportTask;

    public RateCountingDuplexHandler(Duration period, RateConsumer perSecRateConsumer) {
        this.period = Objects.requireNonNull(period);
        this.perSecRateConsumer = Objects.requireNonNull(perSecRateConsumer);
    }

    /**
     * Only raw buffers, buffer holders and file regions are sized; any other message type counts
     * as zero bytes.
     */
    private long calculateSize(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        } else if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        }
        return 0;
    }

    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        reportTask = ctx.executor().scheduleAtFixedRate(() -> {
            // sumThenReset drains each counter, so every report covers only its own period.
            final var read = this.read.sumThenReset();
            final var written = this.written.sumThenReset();
            // Periods with no traffic in either direction are skipped rather than reported as
            // zero.
            if (read > 0 || written > 0) {
                // Whole-second integer division: 5000 bytes read over a 2 s period gives 2500, and
                // a 1500 ms period counts as 1 s, so 3000 bytes gives 3000.
                perSecRateConsumer.consume(
                        read / period.toSeconds(),
                        written / period.toSeconds());
            }
        }, period.toMillis(), period.toMillis(), TimeUnit.MILLISECONDS);
        super.channelRegistered(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        if (reportTask != null) {
            // cancel(false) lets a report that is already running finish; clearing the field lets
            // a new task be scheduled if the channel registers again.
            reportTask.cancel(false);
            reportTask = null;
        }
        super.channelUnregistered(ctx);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        read.add(calculateSize(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        written.add(calculateSize(msg));
        super.write(ctx, msg, promise);
    }

    public interface RateConsumer {
        void consume(long readBytesPerSecond, long writtenBytesPerSecond);
    }
}
