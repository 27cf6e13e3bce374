/*
 * Streams a URL through an AACPlayer, but only when the config property aacEnabled reads as true;
 * otherwise play returns false. Once the base class wins audio focus, a new AACPlayer with
 * metadata off starts asynchronously. Its callbacks drive the service: playerStarted moves it to
 * the foreground, and playerException stops with state 4. Focus loss stops with state 5 and drops
 * the player, and regaining focus rebuilds it from the stored url.
 */
package com.ixlazo.stream;

import android.media.AudioManager;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import hr.lanlelin.n156249769.IxlazoApp;
import hr.lanlelin.n156249769.service.AudioPlayerService;

/**
 * AAC Player
 * <p/>
 */
public class AACPlayerContainer extends PlayerContainer implements PlayerCallback {

    private static final String TAG = AACPlayerContainer.class.getName();

    private AACPlayer aacPlayer;

    public AACPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        // Boolean.valueOf is true only for "true" in any case, so a missing or other value
        // disables this player before focus is requested.
        if (!Boolean.valueOf(IxlazoApp.config.getProperty("aacEnabled"))) {
            return false;
        }
        if (super.play(url)) {
            initAACPlayer(url);

            aacPlayer.playAsync(url);
            return true;
        }
        return false;
    }

    /**
     * Creates a new player with metadata disabled
     */
    private void initAACPlayer(String url) {
        aacPlayer = new AACPlayer(this);
        aacPlayer.setMetadataEnabled(false);
    }

    @Override
    public void stop() {
        stop(0);
    }

    @Override
    public void stop(int state) {
        service.setState(state);
        if (aacPlayer != null) {
            aacPlayer.stop();
            aacPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void playerException(Throwable t) {
        stop(4);
    }

    @Override
    public void playerMetadata(String key, String value) {
    }

    @Override
    public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMillis, int bufCapacityMillis) {
    }

    @Override
    public void playerStarted() {
        service.startForeground();
    }

    @Override
    public void playerStopped(int perf) {
        // State 5 is what a focus-loss stop sets; then focus and the foreground notification are
        // kept for the restart on AUDIOFOCUS_GAIN.
        if (service.getState() != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // After a focus-loss stop the field is null, so gaining focus recreates the
                // player, while a running one is left alone.
                if (aacPlayer == null) {
                    initAACPlayer(url);
                    aacPlayer.playAsync(url);
                }
                break;
        }
    }
}
