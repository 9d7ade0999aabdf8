/*
 * Plays PCM audio by streaming a ring of three AudioQueueBuffers into an AudioTrack on a pooled
 * worker thread. open fixes the format and allocates the ring. A producer then fills buffers it
 * gets from getEmptyQueueBuffer. play starts a PlayRunnable that writes the current buffer, resets
 * it and moves to the next one. It stops when that buffer holds less than one block or when stop
 * is called. Every live track is kept in a static list, so setAudioVolume can change the volume of
 * all players at once, and access to that list goes through operationAudioTrackList under the
 * class lock.
 */
package com.pelsaro.speech;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayer {
    /**
     * Holds the tracks that currently exist across all players; it is touched only inside
     * operationAudioTrackList, so threads never change the LinkedList at the same moment.
     */
    private static List<AudioTrack> audioTrackList = new LinkedList<>();
    /**
     * Global volume shared by every instance, applied to tracks whose player has no custom volume
     * set.
     */
    private static float volume = 1.0f;
    /**
     * Runs up to 32 playback loops at once, and further loops wait in the unbounded deque. Because
     * the static block lets core threads time out, idle threads exit after 30 seconds and the pool
     * can shrink to zero.
     */
    private static ThreadPoolExecutor executor = new ThreadPoolExecutor(32, 32, 30, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
    static {
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Stores vol for tracks created later and applies it to every registered track. This includes
     * tracks of players that called setVolume, so their custom value is overridden on the live
     * track.
     */
    public static void setAudioVolume(float vol) {
        volume = vol;
        AudioPlayer.operationAudioTrackList(new Runnable() {
            @Override
            public void run() {
                ListIterator<AudioTrack> iterator = audioTrackList.listIterator();
                while(iterator.hasNext()) {
                    AudioTrack t = iterator.next();
                    t.setStereoVolume(volume, volume);
                }
            }
        });
    }

    /**
     * Written by the caller's thread and read by the play loop, hence volatile; clearing it ends
     * the loop at its next check.
     */
    private volatile boolean isPlaying;
    private boolean isOpened;
    private AudioQueueBuffer bufferQueue[];
    private int curBufferIndex;
    private AudioQueueBuffer curWorkingBuffer;
    private int minAudioBufSize;
    private int audioFormatSampleRate;
    private int audioFormatEncoding;
    private int audioFormatChannel;
    private AudioTrack mAudioTrack;
    /**
     * A negative value means unset, so the global volume is used instead.
     */
    private float customVolume = -1.0f;

    /**
     * Accepts only 1 or 2 channels and 8 or 16 bits. Any other value, or a format for which
     * AudioTrack reports no positive buffer size, returns false and leaves the player unopened. A
     * second call is refused while isOpened is set.
     */
    public boolean open(int channel, int bitsPerSample, int samplesPerSec)
    {
        if (isOpened)
        {
            Log.e("AudioPlayer", "Player has been opened, can't open again!");
            return false;
        }

        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bitsPerSample == 16)
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        else if (bitsPerSample == 8)
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        else {
            Log.e("AudioPlayer", "Unsuppoted bits per sample " + bitsPerSample);
            return false;
        }

        audioFormatChannel = AudioFormat.CHANNEL_OUT_DEFAULT;
        if (channel == 1)
            audioFormatChannel = AudioFormat.CHANNEL_OUT_MONO;
        else if (channel == 2)
            audioFormatChannel = AudioFormat.CHANNEL_OUT_STEREO;
        else {
            Log.e("AudioPlayer", "Unsuppoted audio channel " + channel);
            return false;
        }

        audioFormatSampleRate = samplesPerSec;
        minAudioBufSize = AudioTrack.getMinBufferSize(audioFormatSampleRate, audioFormatChannel, audioFormatEncoding);
        if (minAudioBufSize <= 0) {
            Log.e("AudioPlayer", "Unsupported audio format, buffer size error " + minAudioBufSize);
            return false;
        }
        // Three buffers of twice the minimum size each; since AudioQueueBuffer rounds capacity
        // down to whole blocks, each holds exactly two blocks.
        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; ++i)
        {
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 2, minAudioBufSize);
        }

        isOpened = true;
        return true;
    }

    /**
     * Playback always starts at buffer 0, so that buffer should be filled first. The buffers are
     * not reset here.
     */
    public boolean play()
    {
        if (!isOpened)
        {
            Log.e("AudioPlayer", "Player can't play before open!");
            return false;
        }

        if (isPlaying)
        {
            Log.e("AudioPlayer", "Player is running, can't start playing!");
            return false;
        }

        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isPlaying = true;

        playThread = new PlayRunnable();
        executor.execute(playThread);
        return true;
    }

    /**
     * Discards queued audio by emptying every buffer; this needs the buffers that open allocates.
     */
    public void resetQueueBuffer()
    {
        for (int i = 0; i < bufferQueue.length; ++i)
            bufferQueue[i].reset();
    }

    /**
     * Only signals the loop. The track is released later on the worker thread, after the current
     * write, the 50 ms pause and the half-second tail.
     */
    public void stop()
    {
        if (isPlaying)
            isPlaying = false;
    }

    /**
     * Advances the index even when the next buffer holds less than one block. The null returned
     * then ends the play loop. For example, from index 2 it moves to 0.
     */
    public synchronized AudioQueueBuffer nextQueueBuffer()
    {
        curBufferIndex = (curBufferIndex + 1) % bufferQueue.length;
        if (!bufferQueue[curBufferIndex].isEmpty())
            return bufferQueue[curBufferIndex];
        else
            return null;
    }

    /**
     * While playing, it skips the buffer being played: from index 0 it checks 1, then 2. When
     * stopped, baseIndex is -1, so only buffers 0 and 1 are checked, in that order.
     */
    public synchronized AudioQueueBuffer getEmptyQueueBuffer()
    {
        int baseIndex = curBufferIndex;
        if (!isPlaying)
            baseIndex = -1;
        for (int i = 1; i < bufferQueue.length; ++i)
        {
            int index = (baseIndex + i) % bufferQueue.length;
            if (bufferQueue[index].isEmpty())
                return bufferQueue[index];
        }
        return null;
    }

    public boolean isPlaying()
    {
        return isPlaying;
    }

    /**
     * Overrides the global volume for this player only. A running track changes at once; otherwise
     * the value applies to the next track created.
     */
    public void setVolume(float vol) {
        customVolume = vol;
        if (mAudioTrack != null) {
            mAudioTrack.setStereoVolume(customVolume, customVolume);
        }
    }

    private PlayRunnable playThread;

    class PlayRunnable implements Runnable {
        @Override
        public void run() {
            AudioTrack audioTrack = createAudioTrack();
            if (audioTrack == null) {
                Log.e("AudioPlayer", "Create audio track failed!");
                return;
            }
            playAudioLoop(audioTrack);
            destroyAudioTrack(audioTrack);
        }
    }

    /**
     * Returns null when the track does not reach STATE_INITIALIZED. Otherwise it registers the
     * track for global volume changes, sets its volume and starts it before any data is written.
     */
    public AudioTrack createAudioTrack()
    {
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                audioFormatSampleRate, audioFormatChannel, audioFormatEncoding,
                minAudioBufSize, AudioTrack.MODE_STREAM);
        if (audioTrack == null || audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            audioTrack = null;
        } else {
            final AudioTrack track = audioTrack;
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.add(track);
                }
            });
            audioTrack.setStereoVolume(customVolume < 0 ? volume : customVolume, customVolume < 0 ? volume : customVolume);
            audioTrack.play();
        }
        return audioTrack;
    }

    /**
     * Unregisters the track before stopping and releasing it, so setAudioVolume no longer reaches
     * it through the list.
     */
    public void destroyAudioTrack(final AudioTrack audioTrack) {
        if (audioTrack != null) {
            operationAudioTrackList(new Runnable() {
                @Override
                public void run() {
                    audioTrackList.remove(audioTrack);
                }
            });
            audioTrack.stop();
            audioTrack.release();
        }
    }

    /**
     * Static and synchronized, so list operations from all instances hold the AudioPlayer class
     * lock and run one at a time.
     */
    public synchronized static void operationAudioTrackList(Runnable runnable) {
        runnable.run();
    }

    /**
     * mAudioTrack exposes the track to setVolume only while this loop runs.
     */
    public void playAudioLoop(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
        while(isPlaying)
        {
            if (curWorkingBuffer == null) {
                isPlaying = false;
                break;
            }
            // Writes at least minAudioBufSize bytes; if the buffer holds fewer, the rest of its
            // array up to that length is written as well.
            audioTrack.write(curWorkingBuffer.getData(), 0, curWorkingBuffer.getSize() > minAudioBufSize ? curWorkingBuffer.getSize() : minAudioBufSize);
            curWorkingBuffer.reset();
            curWorkingBuffer = nextQueueBuffer();
            try {
                // Pauses 50 ms between buffers; an interrupt ends playback early.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        mAudioTrack = null;

        try {
            // Keeps the track for half a second after the loop ends, before run destroys it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
