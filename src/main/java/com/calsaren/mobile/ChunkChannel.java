/*
 * Carries one text message as one or more WebMessage frames, each way.
 *
 * Frame format: a frame is one string of at most 8,192 characters. Its first character is the
 * marker, the rest (up to 8,191 characters) is the next piece of the message:
 *   '+'  more frames of this message follow;
 *   '.'  this frame ends the message.
 * A message is the concatenation of its pieces in order; "." alone carries the empty message.
 * Anything else (an empty frame, another marker, a longer frame, a null) is malformed: receive
 * throws and drops the pieces gathered so far. Both bundled pages, the console and the tests follow
 * this format.
 */
package com.calsaren.mobile;

import java.util.function.Consumer;

public final class ChunkChannel {
    public static final int FRAME = 8_192;
    private static final int PIECE = FRAME - 1;

    private final Consumer<String> frames;
    private final Consumer<String> messages;
    private final StringBuilder pending = new StringBuilder();
    private volatile boolean closed;

    /**
     * frames sends one frame to the other side; messages receives each whole message.
     */
    public ChunkChannel(Consumer<String> frames, Consumer<String> messages) {
        this.frames = frames;
        this.messages = messages;
    }

    /**
     * Sends text as frames; after close nothing goes out.
     */
    public synchronized void send(String text) {
        int at = 0;
        do {
            if (closed) return;
            int end = Math.min(text.length(), at + PIECE);
            frames.accept((end == text.length() ? "." : "+") + text.substring(at, end));
            at = end;
        } while (at < text.length());
    }

    /**
     * Takes one frame; a frame that ends a message hands the whole message on.
     */
    public void receive(String frame) {
        String message;
        synchronized (this) {
            if (closed) return;
            char marker = frame == null || frame.isEmpty() || frame.length() > FRAME
                    ? 0 : frame.charAt(0);
            if (marker != '+' && marker != '.') {
                pending.setLength(0);
                throw new IllegalArgumentException("malformed frame");
            }
            pending.append(frame, 1, frame.length());
            if (marker == '+') return;
            message = pending.toString();
            pending.setLength(0);
        }
        messages.accept(message);
    }

    public synchronized void close() {
        closed = true;
        pending.setLength(0);
    }
}
