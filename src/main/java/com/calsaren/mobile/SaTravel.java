/*
 * Checks that a connected cutter's head can travel across a requested lateral range by sending
 * text commands and reading back positions over SaCutService.Out. verify builds a SaTravel, runs
 * it, and reduces every failure to CANCELLED, HEAD_TRAVEL_INSUFFICIENT or HEAD_TRAVEL_UNVERIFIED.
 * run drains stale input, confirms the pen lifts without the head moving, then drives the lateral
 * axis to minUnits, to maxUnits and back, polling the position until it settles. Each read and
 * write is bounded by a deadline from the Timing clock and rechecks the current supplier.
 */
package com.calsaren.mobile;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SaTravel {
    private static final int RESPONSE_LIMIT = 128;
    private static final int INPUT_LIMIT = 512;
    /**
     * Bound on absolute coordinates and on maxUnits; keeps positions parsed as long within int
     * range.
     */
    private static final int UNITS_LIMIT = 8_000_000;
    private static final int RESPONSE_MS = 2_000;
    private static final int MOTION_MS = 15_000;
    private static final int POLL_MS = 100;
    private static final String UNVERIFIED = "HEAD_TRAVEL_UNVERIFIED";
    private static final String INSUFFICIENT = "HEAD_TRAVEL_INSUFFICIENT";
    private static final Pattern POSITION =
        Pattern.compile(
            "([+-]?[0-9]{1,10})[ \\t]*,[ \\t]*([+-]?[0-9]{1,10})[ \\t]*,[ \\t]*([01])");

    interface Timing {
        long now();

        void delay(long milliseconds) throws InterruptedException;
    }

    /**
     * Monotonic milliseconds from nanoTime, so wall-clock changes can't shift deadlines.
     */
    private static final Timing CLOCK =
        new Timing() {
            @Override
            public long now() {
                return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
            }

            @Override
            public void delay(long milliseconds) throws InterruptedException {
                Thread.sleep(milliseconds);
            }
        };

    private final SaCutService.Out out;
    private final BooleanSupplier current;
    private final Timing clock;
    /**
     * One spare byte beyond the reply cap so an over-long read is still caught by the limit check
     * in query.
     */
    private final byte[] response = new byte[RESPONSE_LIMIT + 1];

    private SaTravel(SaCutService.Out out, BooleanSupplier current, Timing clock) {
        this.out = out;
        this.current = current;
        this.clock = clock;
    }

    static void verify(SaCutService.Out out, int minUnits, int maxUnits, BooleanSupplier current)
        throws Exception {
        verify(out, minUnits, maxUnits, current, CLOCK);
    }

    /**
     * Callers may pass their own Timing; the four-argument form uses CLOCK.
     */
    static void verify(
        SaCutService.Out out,
        int minUnits,
        int maxUnits,
        BooleanSupplier current,
        Timing clock)
        throws Exception {
        SaTravel travel = new SaTravel(out, current, clock);
        try {
            travel.run(minUnits, maxUnits);
        } catch (InterruptedException error) {
            // Restores the interrupt flag before turning it into CANCELLED.
            Thread.currentThread().interrupt();
            throw new SaCutService.Failure("CANCELLED");
        } catch (Exception error) {
            // A lost lease or interrupt takes precedence over whatever went wrong; otherwise only
            // INSUFFICIENT and CANCELLED pass through, and every other exception, including I/O
            // and runtime errors, becomes UNVERIFIED.
            travel.checkCurrent();
            if (error instanceof SaCutService.Failure) {
                String code = ((SaCutService.Failure) error).code;
                if (INSUFFICIENT.equals(code) || "CANCELLED".equals(code)) throw error;
            }
            throw new SaCutService.Failure(UNVERIFIED);
        }
    }

    private void checkCurrent() throws SaCutService.Failure {
        boolean active;
        try {
            // isInterrupted leaves the flag set; a supplier that throws counts as inactive.
            active = !Thread.currentThread().isInterrupted() && current.getAsBoolean();
        } catch (RuntimeException ignored) {
            active = false;
        }
        if (!active) throw new SaCutService.Failure("CANCELLED");
    }

    /**
     * Milliseconds left before deadline, at least 1; the int cast holds because every caller's
     * deadline lies at most MOTION_MS ahead.
     */
    private int remaining(long deadline) throws SaCutService.Failure {
        checkCurrent();
        long value = deadline - clock.now();
        if (value <= 0L) throw new SaCutService.Failure(UNVERIFIED);
        return (int) value;
    }

    /**
     * Loops over partial writes; a write reporting zero, a negative count or more than it was
     * given fails, and the deadline is rechecked after each write since the write itself may
     * overrun it.
     */
    private void command(String text, long deadline) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        int offset = 0;
        while (offset < bytes.length) {
            int attempted = bytes.length - offset;
            int written = out.write(bytes, offset, attempted, remaining(deadline));
            remaining(deadline);
            if (written <= 0 || written > attempted) throw new SaCutService.Failure(UNVERIFIED);
            offset += written;
        }
    }

    /**
     * The input must fall quiet for one full 100 ms poll within 500 ms, taking at most 512 stale
     * bytes on the way; a zero read returned sooner than a full poll does not count as quiet and
     * fails.
     */
    private void discardStaleInput() throws Exception {
        byte[] discard = new byte[INPUT_LIMIT + 1];
        int stale = 0;
        long deadline = clock.now() + 500L;
        while (true) {
            long started = clock.now();
            int waitMs = Math.min(POLL_MS, remaining(deadline));
            int read = out.read(discard, waitMs);
            remaining(deadline);
            if (read == 0) {
                if (clock.now() - started < POLL_MS) throw new SaCutService.Failure(UNVERIFIED);
                return;
            }
            if (read < 0 || read > INPUT_LIMIT - stale)
                throw new SaCutService.Failure(UNVERIFIED);
            stale += read;
        }
    }

    /**
     * Collects a single line: line ends before any text are skipped, bytes must be printable ASCII
     * or tab, and at most 128 bytes may arrive in total. A read that times out with nothing fails
     * instead of waiting further.
     */
    private String query(String command, long deadline) throws Exception {
        command(command, deadline);
        StringBuilder reply = new StringBuilder();
        int queued = 0;
        boolean terminator = false;
        do {
            int read = out.read(response, remaining(deadline));
            remaining(deadline);
            if (read <= 0 || read > RESPONSE_LIMIT - queued)
                throw new SaCutService.Failure(UNVERIFIED);
            queued += read;
            for (int i = 0; i < read; i++) {
                int character = response[i] & 0xff;
                // XON/XOFF flow-control bytes are not part of the reply
                if (character == 0x11 || character == 0x13) continue;
                if (character == '\r' || character == '\n') {
                    if (!reply.toString().trim().isEmpty()) terminator = true;
                    continue;
                }
                if (character != '\t' && (character < 32 || character > 126))
                    throw new SaCutService.Failure(UNVERIFIED);
                // after the line end only whitespace may follow in the same chunk
                if (!terminator || character == ' ' || character == '\t') {
                    if (!terminator) reply.append((char) character);
                    continue;
                }
                throw new SaCutService.Failure(UNVERIFIED);
            }
        } while (!terminator);
        return reply.toString().trim();
    }

    private Position position(long deadline) throws Exception {
        // The reply must be exactly feed, lateral and a pen flag of 0 or 1, e.g. "120, -40,0"
        // gives feed 120, lateral -40, pen 0.
        Matcher row = POSITION.matcher(query("OA;", deadline));
        if (!row.matches()) throw new SaCutService.Failure(UNVERIFIED);
        long feed = Long.parseLong(row.group(1));
        long lateral = Long.parseLong(row.group(2));
        // Ten digits can exceed int, so values are bounded while still long.
        if (Math.abs(feed) > UNITS_LIMIT || Math.abs(lateral) > UNITS_LIMIT)
            throw new SaCutService.Failure(UNVERIFIED);
        // The second reply must be zero written with one to three digits.
        if (!query("OE;", deadline).matches("0{1,3}"))
            throw new SaCutService.Failure(UNVERIFIED);
        return new Position((int) feed, (int) lateral, Integer.parseInt(row.group(3)));
    }

    private long responseDeadline() {
        return clock.now() + RESPONSE_MS;
    }

    private void run(int minUnits, int maxUnits) throws Exception {
        checkCurrent();
        // A negative or reversed range, a range past UNITS_LIMIT, or an output that can't be read
        // back can't be verified.
        if (minUnits < 0 || minUnits > maxUnits || maxUnits > UNITS_LIMIT || !out.canRead())
            throw new SaCutService.Failure(UNVERIFIED);
        discardStaleInput();
        Position before = position(responseDeadline());
        // Lifting the pen must leave the head where it was, both at once and after a short pause.
        command("PU;", responseDeadline());
        Position beforeWait = position(responseDeadline());
        beforeWait.requireLiftedAt(before);
        clock.delay(POLL_MS);
        position(responseDeadline()).requireLiftedAt(before);
        // Legs move along the lateral axis only: e.g. lateral 300 with range 0 to 5000 moves by
        // -300, then +5000, then -4700 back to 300; the middle leg is skipped when the range is a
        // single point.
        visit(before.feed, before.lateral, minUnits, false);
        if (maxUnits != minUnits) visit(before.feed, minUnits, maxUnits, false);
        visit(before.feed, maxUnits, before.lateral, true);
        checkCurrent();
    }

    /**
     * Each leg has MOTION_MS to finish and returns after two consecutive samples at the target;
     * every sample must keep the feed, keep the pen up and stay between start and target.
     */
    private void visit(int feed, int start, int target, boolean terminal) throws Exception {
        long started = clock.now();
        long deadline = started + MOTION_MS;
        // Zero distance sends nothing and only confirms the head already sits at the target.
        if (target != start) {
            command(
                "PU;PR0,"
                    + (target - start)
                    + ";PA;",
                started + RESPONSE_MS);
        }
        long changedAt = clock.now();
        int steady = 0;
        int previousLateral = start;
        while (true) {
            checkCurrent();
            if (clock.now() >= deadline) {
                // the head stopped short of the target for a while: travel is too small
                boolean stalled = steady == 0 && clock.now() - changedAt >= POLL_MS * 10L;
                // The return leg never reports INSUFFICIENT; a head that moved within the last
                // 1000 ms or reached the target once also gives UNVERIFIED.
                throw new SaCutService.Failure(
                    !terminal && stalled ? INSUFFICIENT : UNVERIFIED);
            }
            long sampleAt = clock.now();
            // The sample's deadline never passes the leg's own deadline.
            Position value = position(Math.min(deadline, sampleAt + RESPONSE_MS));
            if (value.feed != feed || value.pen != 0 || value.lateral < Math.min(start, target)
                || value.lateral > Math.max(start, target)) {
                throw new SaCutService.Failure(UNVERIFIED);
            }
            if (value.lateral != previousLateral) changedAt = clock.now();
            previousLateral = value.lateral;
            if (value.lateral == target) {
                steady++;
            } else {
                steady = 0;
            }
            if (steady == 2) return;
            // Sleeps up to 100 ms, at least 1 ms, but not past the deadline.
            clock.delay(Math.min(POLL_MS, Math.max(1L, deadline - clock.now())));
        }
    }

    private static final class Position {
        final int feed;
        final int lateral;
        final int pen;

        Position(int feed, int lateral, int pen) {
            this.feed = feed;
            this.lateral = lateral;
            this.pen = pen;
        }

        /**
         * Same feed and lateral as the reference and pen up, otherwise UNVERIFIED.
         */
        void requireLiftedAt(Position expected) throws SaCutService.Failure {
            if (feed != expected.feed
                || lateral != expected.lateral
                || pen != 0) {
                throw new SaCutService.Failure(UNVERIFIED);
            }
        }
    }
}
