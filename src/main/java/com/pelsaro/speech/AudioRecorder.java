/*
 * Records PCM audio from the microphone into a ring of three AudioQueueBuffers on its own thread.
 * open fixes the format and allocates the ring. record checks the permission, resets the buffers
 * and starts RecordThread. That thread appends each read to the current buffer and moves on to the
 * next buffer once the current one is full. A consumer takes filled buffers from
 * getFullQueueBuffer and must reset them so the ring can advance. If the next buffer still holds
 * data when one fills, recording stops.
 */
package com.pelsaro.speech;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import org.cocos2dx.javascript.AppActivity;

public class AudioRecorder {
    /**
     * Request code passed to requestPermissions.
     */
    private static int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 0;
    /**
     * Written by stop and by the record thread and read in its loop, hence volatile.
     */
    private volatile boolean isRecording;
    private boolean isOpened;
    private AudioQueueBuffer bufferQueue[];
    private int curBufferIndex;
    private AudioQueueBuffer curWorkingBuffer;
    private int minAudioBufSize;
    private int audioFormatSampleRate;
    private int audioFormatEncoding;
    private int audioFormatChannel;

    /**
     * Accepts 1 or 2 channels and 8 or 16 bits, and needs a positive minimum buffer size from
     * AudioRecord. On any failure it returns false and leaves the recorder unopened.
     */
    public boolean open(int channel, int bitsPerSample, int samplesPerSec)
    {
        if (isOpened)
        {
            Log.e("AudioRecorder", "Recorder has been opened, can't open again!");
            return false;
        }

        audioFormatEncoding = AudioFormat.ENCODING_DEFAULT;
        if (bitsPerSample == 16)
            audioFormatEncoding = AudioFormat.ENCODING_PCM_16BIT;
        else if (bitsPerSample == 8)
            audioFormatEncoding = AudioFormat.ENCODING_PCM_8BIT;
        else
        {
            Log.e("AudioRecorder", "Unsuppoted bits per sample " + bitsPerSample);
            return false;
        }

        audioFormatChannel = AudioFormat.CHANNEL_IN_DEFAULT;
        if (channel == 1)
            audioFormatChannel = AudioFormat.CHANNEL_IN_MONO;
        else if (channel == 2)
            audioFormatChannel = AudioFormat.CHANNEL_IN_STEREO;
        else
        {
            Log.e("AudioRecorder", "Unsuppoted audio channel " + channel);
            return false;
        }

        audioFormatSampleRate = samplesPerSec;
        minAudioBufSize = AudioRecord.getMinBufferSize(audioFormatSampleRate, audioFormatChannel, audioFormatEncoding);
        if (minAudioBufSize <= 0)
        {
            Log.e("AudioRecorder", "Unsupported audio format, buffer size error " + minAudioBufSize);
            return false;
        }
        bufferQueue = new AudioQueueBuffer[3];
        for (int i = 0; i < bufferQueue.length; ++i)
        {
            // Each buffer holds exactly five blocks of minAudioBufSize bytes.
            bufferQueue[i] = new AudioQueueBuffer(minAudioBufSize * 5, minAudioBufSize);
        }

        isOpened = true;
        return true;
    }

    /**
     * Without RECORD_AUDIO permission, it asks for it and returns false, so the caller must call
     * record again once access is granted. The permission is checked before isOpened.
     */
    public boolean record()
    {
        if (ContextCompat.checkSelfPermission(AppActivity.activity,
                        Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(AppActivity.activity,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            return false;
        }
        if (!isOpened)
        {
            Log.e("AudioRecorder", "Recorder can't play before open!");
            return false;
        }

        if (isRecording)
        {
            Log.e("AudioRecorder", "Recorder is running, can't start record!");
            return false;
        }

        // Clears data left from an earlier session, so the ring starts empty at buffer 0.
        for (int i = 0; i < bufferQueue.length; ++i)
            bufferQueue[i].reset();
        curBufferIndex = 0;
        curWorkingBuffer = bufferQueue[curBufferIndex];
        isRecording = true;
        new RecordThread().start();
        return true;
    }

    public void stop()
    {
        isRecording = false;
    }

    /**
     * Moves on only when the next buffer is empty, that is, once the consumer has reset it.
     * Otherwise it returns null and the index stays put.
     */
    public synchronized AudioQueueBuffer nextQueueBuffer()
    {
        int newIndex = (curBufferIndex + 1) % bufferQueue.length;
        if (bufferQueue[newIndex].isEmpty())
        {
            curBufferIndex = newIndex;
            return bufferQueue[curBufferIndex];
        }
        return null;
    }

    public synchronized AudioQueueBuffer getFullQueueBuffer()
    {
        // Skips the buffer being filled and searches in ring order after it. At index 0 it checks
        // 1, then 2. Once recording has stopped, the last buffer filled is checked after them.
        for (int i = 1; i < bufferQueue.length + (isRecording ? 0 : 1); ++i)
        {
            int index = (curBufferIndex + i) % bufferQueue.length;
            if (!bufferQueue[index].isEmpty())
                return bufferQueue[index];
        }
        return null;
    }

    class RecordThread extends Thread
    {
        @Override
        public void run() {
            AudioRecord audioRecord = null;
            byte buffer[] = null;
            try {
                // One read covers at most one block.
                buffer = new byte[minAudioBufSize];
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        audioFormatSampleRate, audioFormatChannel, audioFormatEncoding, minAudioBufSize);
                audioRecord.startRecording();
                while(isRecording)
                {
                    int bytesRead = audioRecord.read(buffer, 0, minAudioBufSize);
                    // A zero or negative result from read is skipped and the loop reads again.
                    if (bytesRead <= 0)
                        continue;
                    curWorkingBuffer.appendData(buffer, bytesRead);
                    // Full means less than one block of room remains. With 1024-byte blocks and a
                    // capacity of 5120, this holds once the size exceeds 4096.
                    if (curWorkingBuffer.isFull())
                    {
                        curWorkingBuffer = nextQueueBuffer();
                        // The consumer has not emptied the next buffer, so recording ends rather
                        // than overwriting queued audio.
                        if (curWorkingBuffer == null)
                        {
                            Log.e("RecordThread", "No empty queue buffer to queue audio data! Stop!");
                            isRecording = false;
                        }
                    }
                }
                audioRecord.stop();
            } catch (Throwable e) {
                e.printStackTrace();
                isRecording = false;
            } finally {
                if (audioRecord != null)
                    audioRecord.release();
            }
        }
    }
}
