/*
 * Emulates a network endpoint in memory: bytes for the connection arrive through addInput() and
 * are read by fill(), while bytes the connection flushes are appended to an output buffer and fed
 * directly into an HttpParser whose response handler receives the parsed response. One lock guards
 * the input queue, the output buffer and the parser. A dedicated zero-length sentinel buffer in
 * the queue marks end of input and makes fill() return -1. Subclasses supply execute(), which runs
 * the fill wake-up; shutting output or closing marks the parser at EOF.
 */
package com.zenrelor.agent.net.jetty;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.eclipse.jetty.http.HttpParser;
import org.eclipse.jetty.io.AbstractEndPoint;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.io.RuntimeIOException;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.thread.AutoLock;
import org.eclipse.jetty.util.thread.Scheduler;

public abstract class StreamingEndPoint extends AbstractEndPoint {

    /**
     * Unresolved placeholder with port 0, returned as both the local and the remote address.
     */
    private static final InetSocketAddress NO_SOCKET_ADDRESS = InetSocketAddress.createUnresolved("streaming", 0);
    /**
     * Recognised by identity in isEOF(), so other empty buffers are never taken as end of input.
     */
    private static final ByteBuffer EOF = BufferUtil.allocate(0);

    private final Runnable runFillable = () -> getFillInterest().fillable();
    private final AutoLock lock = new AutoLock();
    private final Queue<ByteBuffer> inputQueue = new ArrayDeque<>();
    private final HttpParser httpParser;
    private final int maxOutputBufferSize;

    private ByteBuffer output;

    public StreamingEndPoint(Scheduler scheduler, long idleTimeoutMs,
                             HttpParser.ResponseHandler responseHandler, int initialOutputBufferSize,
                             int maxOutputBufferSize) {
        super(scheduler);
        // The output buffer holds flushed bytes not yet parsed; parseNext consumes from its
        // position.
        this.httpParser = new HttpParser(responseHandler);
        this.maxOutputBufferSize = maxOutputBufferSize;
        this.output = BufferUtil.allocate(initialOutputBufferSize);
        setIdleTimeout(idleTimeoutMs);
        onOpen();
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return NO_SOCKET_ADDRESS;
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return NO_SOCKET_ADDRESS;
    }

    @Override
    public void doShutdownOutput() {
        super.doShutdownOutput();
        try (AutoLock l = lock.lock()) {
            // Marking EOF before parsing lets the parser finish a response whose body ends with
            // the connection instead of a length.
            httpParser.atEOF();
            httpParser.parseNext(output);
        }
    }

    @Override
    public void doClose() {
        super.doClose();
        try (AutoLock l = lock.lock()) {
            httpParser.atEOF();
            httpParser.parseNext(output);
        }
    }

    @Override
    protected void onIncompleteFlush() {
        // Avoiding assertion "endPoint has unflushed output" in WriteFlusher:
        getWriteFlusher().completeWrite();
    }

    protected abstract void execute(Runnable task);

    @Override
    protected void needsFillInterest() throws IOException {
        try (AutoLock l = lock.lock()) {
            if (!isOpen()) {
                throw new ClosedChannelException();
            }
            ByteBuffer in = inputQueue.peek();
            if (BufferUtil.hasContent(in) || isEOF(in)) {
                execute(runFillable);
            }
        }
    }

    public void setHeadResponse(boolean head) {
        try (AutoLock l = lock.lock()) {
            httpParser.setHeadResponse(head);
        }
    }

    public void addInputEOF() {
        addInput(EOF);
    }

    public void addInput(ByteBuffer... buffers) {
        boolean fillable = false;
        try (AutoLock l = lock.lock()) {
            for (ByteBuffer buffer : buffers) {

                // Adding input while the EOF marker is at the queue head throws.
                if (isEOF(inputQueue.peek())) {
                    throw new RuntimeIOException(new EOFException());
                }

                // Data schedules a fill only when it lands in an empty queue; the EOF marker
                // always does, and empty non-marker buffers are dropped.
                boolean wasEmpty = inputQueue.isEmpty();

                if (isEOF(buffer)) {
                    inputQueue.add(buffer);
                    fillable = true;
                } else if (BufferUtil.hasContent(buffer)) {
                    inputQueue.add(buffer);
                    fillable |= wasEmpty;
                }
            }
        }
        // The wake-up is executed after the lock is released.
        if (fillable) {
            execute(runFillable);
        }
    }

    @Override
    public int fill(ByteBuffer buffer) throws IOException {
        ByteBuffer in;
        int filled = 0;

        try (AutoLock l = lock.lock()) {
            while (true) {
                if (!isOpen()) {
                    throw new EofException("CLOSED");
                }
                if (isInputShutdown()) {
                    return -1;
                }
                if (inputQueue.isEmpty()) {
                    return 0;
                }

                in = inputQueue.peek();
                // The marker stays queued, and input is shut down below, so later calls keep
                // returning -1.
                if (isEOF(in)) {
                    filled = -1;
                    break;
                }
                if (BufferUtil.hasContent(in)) {
                    // Copies as much as fits, e.g. 10 queued bytes into 4 free bytes fills 4 and
                    // leaves 6 at the head for the next call.
                    filled = BufferUtil.append(buffer, in);
                    if (BufferUtil.isEmpty(in)) {
                        inputQueue.poll();
                    }
                    break;
                } else {
                    inputQueue.poll();
                }
            }
        }

        // A positive count resets the idle timer; -1 shuts down input.
        if (filled > 0) {
            notIdle();
        } else if (filled < 0) {
            shutdownInput();
        }

        return filled;
    }

    @Override
    public boolean flush(ByteBuffer... buffers) throws IOException {
        boolean flushed = true;
        try (AutoLock l = lock.lock()) {
            if (!isOpen()) {
                throw new IOException("CLOSED");
            }
            if (isOutputShutdown()) {
                throw new IOException("OSHUT");
            }
            boolean idle = true;
            for (ByteBuffer buffer : buffers) {
                if (BufferUtil.hasContent(buffer)) {
                    // Compacting first reclaims already parsed bytes; if that is not enough and
                    // capacity is below the maximum, capacity grows to min(capacity + 1.5 ×
                    // remaining, max), e.g. 1024 with 2000 pending becomes 4024 when the maximum
                    // is 8192, computed as long to avoid int overflow.
                    if (buffer.remaining() > BufferUtil.space(output)) {
                        BufferUtil.compact(output);
                        if (buffer.remaining() > BufferUtil.space(output) && output.capacity() < maxOutputBufferSize) {
                            // Heuristics for resize
                            long newBufferCapacity = Math.min((long) (output.capacity() + (buffer.remaining() * 1.5)), maxOutputBufferSize);
                            ByteBuffer newBuffer = BufferUtil.allocate(Math.toIntExact(newBufferCapacity));
                            BufferUtil.append(newBuffer, output);
                            output = newBuffer;
                        }
                    }
                    int appended = BufferUtil.append(output, buffer);
                    if (appended > 0) {
                        idle = false;
                    }
                    // Bytes that did not fit make flush() return false so the caller retries;
                    // later buffers are not touched.
                    if (BufferUtil.hasContent(buffer)) {
                        flushed = false;
                        break;
                    }
                }
            }
            // The parser only runs, and the idle timer only resets, when this call appended new
            // bytes.
            if (!idle) {
                httpParser.parseNext(output);
                notIdle();
            }
        }
        return flushed;
    }

    @Override
    public void reset() {
        // Clears queued input, unparsed output and parser state together under the lock.
        try (AutoLock l = lock.lock()) {
            inputQueue.clear();
            BufferUtil.clear(output);
            httpParser.reset();
        }
        super.reset();
    }

    @Override
    public Object getTransport() {
        return null;
    }

    private static boolean isEOF(ByteBuffer buffer) {
        return buffer == EOF;
    }

}
