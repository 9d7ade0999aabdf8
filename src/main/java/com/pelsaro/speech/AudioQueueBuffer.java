/*
 * Provides a fixed byte buffer that is filled by appending and measured in whole blocks. It counts
 * as empty below one block and as full when less than one block of room remains; reset only zeroes
 * the size.
 */
package com.pelsaro.speech;

import android.util.Log;

public class AudioQueueBuffer {
    private byte data[];
    private int capacity;
    private int size;
    private int blockSize;

    public AudioQueueBuffer(int capacity, int blockSize)
    {
        this.capacity = capacity;
        this.blockSize = blockSize;
        // Rounds capacity down to a whole number of blocks, e.g. capacity 10 with blockSize 4
        // gives 8.
        this.capacity = this.capacity / this.blockSize * this.blockSize;
        data = new byte[this.capacity];
        size = 0;
    }

    /**
     * Copies from the start of the given array. Input beyond the free space is dropped, with a log
     * entry.
     */
    public void appendData(byte data[], int newDataSize)
    {
        if (newDataSize > capacity - size)
        {
            newDataSize = capacity - size;
            Log.e("AudioQueueBuffer", "No more space for appending data, some data may be lost!");
        }
        System.arraycopy(data, 0, this.data, this.size, newDataSize);
        this.size += newDataSize;
    }

    public boolean isFull()
    {
        return capacity - size < blockSize;
    }

    public boolean isEmpty()
    {
        // A buffer holding only a partial block still counts as empty.
        return size < blockSize;
    }

    public int getSize()
    {
        return size;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setSize(int sz) {
        size = sz;
        if (size > capacity)
            size = capacity;
    }

    public byte[] getData()
    {
        return data;
    }

    public void reset()
    {
        size = 0;
    }
}
