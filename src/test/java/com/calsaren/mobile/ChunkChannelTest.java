/*
 * Checks ChunkChannel both ways: a long message splits into frames no longer than FRAME and
 * rejoins through a second channel wired to the first's receive, while malformed frames throw and
 * a closed channel sends nothing.
 */
package com.calsaren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChunkChannelTest {
    @Test
    public void longMessagesSplitIntoBoundedFramesAndJoinAgain() {
        List<String> frames = new ArrayList<>();
        List<String> messages = new ArrayList<>();
        ChunkChannel receiver = new ChunkChannel(frames::add, messages::add);
        ChunkChannel sender = new ChunkChannel(receiver::receive, messages::add);
        String text = "x".repeat(20_000);
        new ChunkChannel(frames::add, null).send(text);
        // 20,000 characters in pieces of 8,191 give 8,191, 8,191 and 3,618, so three frames.
        assertEquals(3, frames.size());
        for (String frame : frames) assertTrue(frame.length() <= ChunkChannel.FRAME);
        sender.send(text);
        // The empty message still goes out, as the lone frame ".".
        sender.send("");
        assertEquals(List.of(text, ""), messages);
    }

    @Test
    public void malformedFramesThrowAndClosedChannelsStaySilent() {
        List<String> frames = new ArrayList<>();
        ChunkChannel channel = new ChunkChannel(frames::add, message -> {});
        assertThrows(RuntimeException.class, () -> channel.receive(""));
        assertThrows(RuntimeException.class, () -> channel.receive("{}"));
        // One marker plus FRAME characters is 8,193, one over the limit.
        assertThrows(RuntimeException.class, () -> channel.receive("." + "x".repeat(ChunkChannel.FRAME)));
        channel.close();
        channel.send("late");
        assertTrue(frames.isEmpty());
    }
}
