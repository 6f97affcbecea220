/*
 * Checks AnimationData's parser and timing lookups, and Sprite stepping, against one hand-built
 * stream. read writes the stream in the order the parser consumes it. Its first byte, the action
 * type, decides how many sections are taken: 1 stops after the rectangles, 2 after the frames, and
 * 4 also reads the animation. Each animation step pairs a value with a duration: 7 for 2, 8 for 3
 * and 9 for 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class AnimationTimingTest {

    /** One rectangle, one frame with a four-byte point, one animation of durations 2, 3, 1. */
    private static AnimationData read(int actionType) throws Exception {
        // DataOutputStream writes big-endian, which is what DataInputStream reads back; counts are
        // shorts and per-entry lengths are bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(actionType);
        out.writeShort(1);
        out.writeShort(0); out.writeShort(0); out.writeShort(200); out.writeShort(16);
        out.writeShort(1);
        out.writeByte(1); out.write(new byte[] {0, 0, -8, -8});
        out.writeByte(1); out.write(new byte[] {-6, -6, 12, 12});
        out.writeShort(1);
        // Three (value, duration) byte pairs, so the durations sum to 6.
        out.writeByte(3); out.write(new byte[] {7, 2, 8, 3, 9, 1});
        AnimationData data = new AnimationData();
        data.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return data;
    }

    @Test
    public void timingLookupsFollowTheRunningTotal() throws Exception {
        AnimationData data = read(4);
        assertEquals(6, data.totalDuration(0));
        // Lookups run on the running totals 2, 5 and 6: time 1 is under 2 so step 0, 4 is under 5
        // so step 1, 5 is under 6 so step 2, and 6 reaches the end so -1.
        assertEquals(0, data.findFrameIndex(0, 1));
        assertEquals(1, data.findFrameIndex(0, 4));
        assertEquals(2, data.findFrameIndex(0, 5));
        assertEquals(-1, data.findFrameIndex(0, 6));
        assertEquals(8, data.getFrameValue(0, 1));
        // Three steps have no step 3, and there is no animation 1 at all; both give -1, as does
        // that animation's total.
        assertEquals(-1, data.getFrameValue(0, 3));
        assertEquals(-1, data.getFrameValue(1, 0));
        assertEquals(-1, data.totalDuration(1));
        assertEquals(-56, data.getSize(0)[2]);
        assertEquals(0, data.points[0][4]);
    }

    @Test
    public void actionTypeGatesTheSectionsRead() throws Exception {
        AnimationData regions = read(1);
        assertEquals(1, regions.sourceRects.length);
        // With action type 1 reading stops before the frames, so parts stays null; type 2 reads
        // frames but no timings, and the total then reports -1.
        assertNull(regions.parts);
        AnimationData frames = read(2);
        assertEquals(1, frames.parts.length);
        assertNull(frames.timings);
        assertEquals(-1, frames.totalDuration(0));
    }

    @Test
    public void advanceWrapsWhenRepeatingAndStopsOnTheLastStepOtherwise() throws Exception {
        Sprite sprite = new Sprite();
        sprite.data = read(4);
        sprite.setFrame(4, 0);
        assertEquals(7, sprite.currentFrame);
        // The asserts follow a running clock: 2 lands in the second step (8), and another 4 makes
        // 6, the total, which wraps to the first step (7) when repeating.
        assertEquals(8, sprite.advance(2, true));
        assertEquals(7, sprite.advance(4, true));
        // Without repeating, 9 more runs past the end, so the sprite holds the last value, 9, and
        // is flagged finished.
        assertEquals(9, sprite.advance(9, false));
        assertTrue(sprite.finished);
        sprite.setFrame(2, 0);
        // With 2 as setFrame's first argument on this data, advance gives -1.
        assertEquals(-1, sprite.advance(1, true));
    }
}
