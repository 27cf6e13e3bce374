/*
 * Stand-in for the aacdecoder library (not served by any registry): what AACPlayer reports.
 */
package com.spoledge.aacdecoder;

public interface PlayerCallback {
    void playerStarted();

    void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMillis, int bufCapacityMillis);

    void playerStopped(int perf);

    void playerException(Throwable t);

    void playerMetadata(String key, String value);
}
