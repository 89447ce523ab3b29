/*
 * Builds the static VideoRecorder and starts a looper thread whose EncoderHandler serves encoder
 * messages. The constructor blocks until that thread has created the handler and set ready, so
 * handler is set when it returns. frameAvailable then sends message 2 for each frame. When the
 * handler quits the looper on message 1, run clears running, ready and handler.
 */
package app.browser;

import android.media.MediaCodec;
import android.os.Looper;
import android.widget.Toast;

import com.evlenex.vhscommon.VhsCam;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class TextureMovieEncoder implements Runnable {
    /**
     * One BufferInfo is shared by all instances and the handler; message 3 writes audio through
     * it.
     */
    public static final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Static, so EncoderHandler reaches the same recorder. Each successful construction replaces
     * it.
     */
    public static VideoRecorder encoder;
    public volatile EncoderHandler handler;
    public final Object lock = new Object();
    public boolean ready;
    public boolean running;

    public TextureMovieEncoder(int destWidth,
                               int destHeight,
                               int videoBitRate,
                               boolean bufferAudio,
                               File outputFile,
                               MediaCodec audioEncoder) throws IOException {
        try {
            encoder = new VideoRecorder(destWidth,
                    destHeight,
                    videoBitRate,
                    bufferAudio,
                    outputFile,
                    audioEncoder);
        } catch (RuntimeException rex) {
            encoder = null;
            Toast.makeText(VhsCam.instance, "Video encoder error. Device may not support this type of video.", Toast.LENGTH_LONG).show();
            throw new IOException("Couldn't create MP4 file");
        }

        synchronized (lock) {
            if (!running) {
                running = true;
                new Thread(this, "TextureMovieEncoder").start();
                // The loop re-checks ready after every wakeup. Interruptions are ignored and the
                // wait resumes.
                while (!ready) {
                    try {
                        lock.wait();
                    } catch (InterruptedException ie) {
                        // ignore
                    }
                }
            }
        }
    }

    public final void frameAvailable() {
        synchronized (lock) {
            // Frames that arrive before the thread is ready are dropped. handler is read outside
            // the lock; it is volatile and is assigned before ready is set.
            if (!ready) {
                return;
            }
        }

        handler.sendMessage(handler.obtainMessage(2));
    }

    @Override
    public final void run() {
        Looper.prepare();
        synchronized (lock) {
            EncoderHandler encHandler = new EncoderHandler();
            encHandler.target = new WeakReference<TextureMovieEncoder>(this);
            handler = encHandler;
            ready = true;
            // notify wakes the constructor's wait, and only after handler has been assigned.
            lock.notify();
        }

        Looper.loop();

        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }
}
