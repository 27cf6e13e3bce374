/*
 * Stand-in for the aacdecoder library (not served by any registry). No decoder or sound device is
 * rebuilt: the stream is read from its URL on a thread of its own and its bytes are dropped.
 * playerStarted comes when bytes arrive, playerStopped when the stream ends or stop() is called,
 * and on an I/O error playerStopped then playerException.
 */
package com.spoledge.aacdecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class AACPlayer {
    private final PlayerCallback callback;
    private volatile boolean stopped;

    public AACPlayer(PlayerCallback callback) {
        this.callback = callback;
    }

    public void setMetadataEnabled(boolean enabled) {
        // no metadata is parsed
    }

    public void playAsync(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStream in = new URL(url).openStream();
                    try {
                        byte[] buffer = new byte[4096];
                        boolean started = false;
                        int n;
                        while (!stopped && (n = in.read(buffer)) >= 0) {
                            if (!started && n > 0) {
                                started = true;
                                callback.playerStarted();
                            }
                        }
                    } finally {
                        in.close();
                    }
                    // nothing is decoded, so there is no decoder load to report
                    callback.playerStopped(0);
                } catch (IOException e) {
                    callback.playerStopped(0);
                    callback.playerException(e);
                }
            }
        }, "AACPlayer").start();
    }

    public void stop() {
        stopped = true;
    }
}
