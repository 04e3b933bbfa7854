/*
 * Fixed-capacity FIFO queue that overwrites its oldest item when full, with each operation guarded
 * by the SynchronizedQueue lock. append reports whether the item fit without overwriting, and
 * drain removes up to a given number of items in one locked step.
 */
package com.zenrelor.agent.telemetry.log;

import java.util.LinkedList;
import java.util.Queue;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.collections4.queue.SynchronizedQueue;

public class BlockingRingBuffer<E> extends SynchronizedQueue<E> {

    protected BlockingRingBuffer(int capacity) {
        super(new CircularFifoQueue<>(capacity));
    }

    @Override
    protected CircularFifoQueue<E> decorated() {
        // The cast holds because the constructor always wraps a CircularFifoQueue.
        return (CircularFifoQueue<E>) super.decorated();
    }

    public int capacity() {
        return decorated().maxSize();
    }

    public boolean append(E item) {

        synchronized (lock) {
            // Fullness is checked before the add under the same lock; when full, add evicts the
            // head, so this returns false even though the item was stored.
            var flag = !decorated().isAtFullCapacity();

            if (!decorated().add(item)) {
                flag = false;
            }

            return flag;
        }
    }

    public Queue<E> drain(int count) {

        // Counts of 0 or 1 are rejected.
        if (count <= 1) {
            throw new IllegalArgumentException("Count of items to drain must be larger than 1, but given " + count);
        }

        var result = new LinkedList<E>();

        synchronized (lock) {
            for (var i = 0; i < count; i++) {

                var item = decorated().poll();

                if (item == null) {
                    break;
                }
                result.add(item);
            }

            return result;
        }
    }

}
