/*
 * Tests AudioRecorder, AudioPlayer and AudioQueueBuffer against Robolectric's audio shadows.
 * Recording reads come from a ShadowAudioRecord source each test controls. Playback is seen
 * through a listener that collects each AudioTrack written to and the bytes written, so a test can
 * compare what it queued with what reached the speaker. Recorder and player work on their own
 * threads, hence the await and sleep calls and the thread-safe listener state; release removes the
 * source and the listener after each test.
 */
package com.pelsaro.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioTrack;

import org.cocos2dx.javascript.AppTestBase;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechTest extends AppTestBase {
    /**
     * The listener runs on the player's thread while the test reads this list, so it is a
     * copy-on-write list.
     */
    private final List<AudioTrack> speakerTracks = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream speaker = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speakerListener = (track, data, format) -> {
        speakerTracks.add(track);
        // Writes and the final read both lock speaker, so the comparison never sees a half-written
        // chunk.
        synchronized (speaker) {
            speaker.write(data, 0, data.length);
        }
    };

    @After
    public void release() {
        // The source and listener are static in the shadows, so they are cleared to keep them from
        // reaching later tests.
        ShadowAudioRecord.clearSource();
        ShadowAudioTrack.removeAudioDataListener(speakerListener);
    }

    @Test
    public void recordingFillsTheRingInOrder() throws Exception {
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Each read fills its whole chunk with its own sequence number, so a buffer's
                // bytes show which reads filled it: 1 to 5 in the first, 6 to 10 in the second.
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) reads.incrementAndGet());
                return sizeInBytes;
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        assertTrue(recorder.open(2, 16, 16000));
        // Opening an already open recorder is refused.
        assertFalse(recorder.open(2, 16, 16000));

        // Without RECORD_AUDIO, record fails and asks for the permission.
        assertFalse(recorder.record());
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(recorder.record());

        // Nobody consumes: the recorder fills all three buffers, then stops by itself.
        await(() -> reads.get() >= 15);
        Thread.sleep(100);
        // Three buffers of five reads each make 15; the count holding after 100 ms shows the
        // recorder stopped by itself.
        assertEquals(15, reads.get());
        AudioQueueBuffer first = recorder.getFullQueueBuffer();
        // Five reads fill one buffer's 40000 bytes.
        assertEquals(40000, first.getSize());
        assertEquals(1, first.getData()[0]);
        assertEquals(5, first.getData()[first.getSize() - 1]);
        // reset hands the consumed buffer back; getFullQueueBuffer then returns the next full one
        // in fill order.
        first.reset();
        AudioQueueBuffer second = recorder.getFullQueueBuffer();
        assertEquals(6, second.getData()[0]);
        second.reset();
        // Recording has stopped, so the buffer filled last is handed on too.
        AudioQueueBuffer third = recorder.getFullQueueBuffer();
        assertEquals(11, third.getData()[0]);
        third.reset();
        // All three buffers were taken and reset, so none is full.
        assertNull(recorder.getFullQueueBuffer());
    }

    @Test
    public void stopEndsTheCaptureAndBadFormatsAreRefused() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                if (reads.incrementAndGet() == 1)
                    throw new IllegalStateException("microphone lost");
                return 0;
            }
        });
        AudioRecorder recorder = new AudioRecorder();
        // Three channels, 24-bit and 8-bit are refused; of the formats tried, only one or two
        // channels at 16 bits open.
        assertFalse(recorder.open(3, 16, 16000));
        assertFalse(recorder.open(1, 24, 16000));
        assertFalse(recorder.open(1, 8, 16000));
        assertTrue(recorder.open(1, 16, 16000));
        assertTrue(recorder.record());
        // The first read fails: that capture ends, and a new one can start.
        await(() -> reads.get() > 0);
        Thread.sleep(100);
        // The failed first read ended that capture, so record succeeds again.
        assertTrue(recorder.record());
        // A second record while capturing is refused.
        assertFalse(recorder.record());
        await(() -> reads.get() > 1);
        recorder.stop();
        Thread.sleep(100);
        int stoppedAt = reads.get();
        Thread.sleep(100);
        // After stop, the read count holds across 100 ms, so the capture thread no longer reads.
        assertEquals(stoppedAt, reads.get());
    }

    @Test
    public void playbackWritesTheBuffersInOrderAtTheSetVolume() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speakerListener);
        AudioPlayer player = new AudioPlayer();
        // Play before open fails, and a 2000 Hz rate is refused.
        assertFalse(player.play());
        assertFalse(player.open(1, 16, 2000));
        assertTrue(player.open(1, 16, 16000));
        assertFalse(player.open(1, 16, 16000));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        fill(player, 1, played);
        fill(player, 2, played);
        // While stopped only two buffers are offered; the third is free once playing.
        assertNull(player.getEmptyQueueBuffer());

        // A volume set statically before play is applied to the track when it is created.
        AudioPlayer.setAudioVolume(0.8f);
        assertTrue(player.play());
        // A second play while playing is refused.
        assertFalse(player.play());
        fill(player, 3, played);
        await(() -> !speakerTracks.isEmpty());
        AudioTrack track = speakerTracks.get(0);
        // The shadowed track's volume fields are read through reflection to check what the player
        // set.
        assertEquals(0.8f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        player.setVolume(0.3f);
        assertEquals(0.3f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0f);
        AudioPlayer.setAudioVolume(0.6f);
        // The static setter also reaches the playing track, after the instance setter had changed
        // it.
        assertEquals(0.6f, (float) ReflectionHelpers.getField(track, "mRightVolume"), 0f);

        // Once the queued buffers are played, the player stops by itself and releases its track.
        await(() -> !player.isPlaying());
        await(() -> track.getState() == AudioTrack.STATE_UNINITIALIZED);
        synchronized (speaker) {
            // Bytes must reach the speaker in the order the buffers were filled: all 1s, then 2s,
            // then 3s.
            assertArrayEquals(played.toByteArray(), speaker.toByteArray());
        }
        for (AudioTrack written : speakerTracks) {
            // Every write went to the one track the player created.
            assertSame(track, written);
        }
    }

    private static void fill(AudioPlayer player, int value, ByteArrayOutputStream played) {
        // Throws if no empty buffer is free, so callers fill only as many buffers as are offered.
        AudioQueueBuffer buffer = player.getEmptyQueueBuffer();
        byte[] pcm = new byte[buffer.getCapacity()];
        Arrays.fill(pcm, (byte) value);
        buffer.appendData(pcm, pcm.length);
        played.write(pcm, 0, pcm.length);
    }

    @Test
    public void stopEndsPlaybackAndReleasesTheTrack() throws Exception {
        ShadowAudioTrack.addAudioDataListener(speakerListener);
        AudioPlayer player = new AudioPlayer();
        // The player opens at 8 bits and 6000 Hz.
        assertTrue(player.open(2, 8, 6000));
        AudioQueueBuffer buffer = player.getEmptyQueueBuffer();
        // Setting the size marks the buffer full without writing data, which is enough for
        // playback to start.
        buffer.setSize(buffer.getCapacity());
        assertTrue(player.play());
        await(() -> !speakerTracks.isEmpty());
        player.stop();
        // isPlaying is false right after stop, while the track is released a little later.
        assertFalse(player.isPlaying());
        await(() -> speakerTracks.get(0).getState() == AudioTrack.STATE_UNINITIALIZED);
    }

    @Test
    public void queueBufferCountsWholeBlocks() {
        AudioQueueBuffer buffer = new AudioQueueBuffer(10000, 4096);
        // 10000 bytes hold two whole 4096-byte blocks, so the capacity is 8192.
        assertEquals(8192, buffer.getCapacity());
        assertTrue(buffer.isEmpty());

        byte[] block = new byte[4096];
        Arrays.fill(block, (byte) 7);
        buffer.appendData(block, 4095);
        // The buffer counts as empty until one whole block is in it: 4095 bytes is still empty.
        assertTrue(buffer.isEmpty());
        buffer.appendData(block, 1);
        assertFalse(buffer.isEmpty());
        assertFalse(buffer.isFull());
        buffer.appendData(block, 1);
        // At 4097 bytes only 4095 bytes are left, less than a block, so the buffer counts as full.
        assertTrue(buffer.isFull());

        buffer.appendData(block, 4096);
        // 4097 + 4096 would be 8193, but the size stops at the 8192 capacity and the last byte is
        // still written.
        assertEquals(8192, buffer.getSize());
        assertEquals(7, buffer.getData()[8191]);
        buffer.reset();
        assertTrue(buffer.isEmpty());
    }
}
