package com.calsaren.mobile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/// Bounded inbound transfer: cancellation is followed by one bounded wait,
/// and buffer retirement follows the platform's terminal UsbRequest states.
final class SaUsbRead {
    interface Adapter {
        boolean queue(ByteBuffer buffer);
        boolean await(int ms) throws TimeoutException;
        boolean cancel();
        void dispose();
    }

    /**
     * Returns the number of bytes copied into destination at offset, or -1. A request still held
     * by the platform is never disposed.
     */
    static int read(Adapter pipe, byte[] destination, int offset, int length, int timeoutMs) {
        var buffer = ByteBuffer.allocateDirect(length);
        if (!pipe.queue(buffer)) {
            pipe.dispose();
            return -1;
        }
        /* buffer is direct, so no backing array is borrowed */
        boolean terminal = false;
        try {
            boolean cancelled = false;
            try {
                terminal = pipe.await(timeoutMs);
            } catch (TimeoutException timeout) {
                // After a timeout the request is cancelled and given one 250 ms wait; if that also
                // times out, the buffer stays with the platform.
                cancelled = pipe.cancel();
                try {
                    terminal = pipe.await(250);
                } catch (TimeoutException unbounded) {
                    return -1;
                }
            }
            if (!terminal) {
                return -1;
            }
            int count = buffer.position();
            // An empty completion that was not cancelled counts as failure, while a cancelled
            // empty read returns 0. For example, a 64-byte read that received 10 bytes copies 10.
            if (count == 0 && !cancelled) {
                return -1;
            }
            ((Buffer) buffer).flip();
            buffer.get(destination, offset, count);
            return count;
        } finally {
            /* only a request that reached a terminal state may be retired */
            if (terminal) {
                pipe.dispose();
            }
        }
    }
}
