package com.galrabex.android.traftermab;

/** A fixed-size byte queue between the threads that write terminal data and the UI thread. */
class ByteQueue {
    private final byte[] buffer;
    private int head;
    private int count;

    ByteQueue(int size) {
        buffer = new byte[size];
    }

    synchronized int available() {
        return count;
    }

    /** Reads up to len bytes, waiting until at least one is there (len 0 returns 0). */
    synchronized int read(byte[] b, int off, int len) throws InterruptedException {
        if (len == 0) {
            return 0;
        }
        while (count == 0) {
            wait();
        }
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            b[off + i] = buffer[head];
            head = (head + 1) % buffer.length;
        }
        count -= n;
        notifyAll();
        return n;
    }

    /** Writes len bytes, waiting for room while the queue is full. */
    synchronized void write(byte[] b, int off, int len) throws InterruptedException {
        while (len > 0) {
            while (count == buffer.length) {
                wait();
            }
            int n = Math.min(len, buffer.length - count);
            for (int i = 0; i < n; i++) {
                buffer[(head + count + i) % buffer.length] = b[off + i];
            }
            count += n;
            off += n;
            len -= n;
            notifyAll();
        }
    }
}
