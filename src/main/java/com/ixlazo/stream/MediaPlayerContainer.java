/*
 * Streams a URL through an Android MediaPlayer that this container builds, prepares asynchronously
 * and registers itself on as prepared, info, error and completion listener. After the base class
 * wins audio focus, play builds a player and calls prepareAsync, and onPrepared starts it at full
 * volume and moves the service to the foreground. The prepared flag is reset on each new player
 * and re-prepare, and records whether the current player may be started, which the focus handler
 * relies on. A dead media server rebuilds the player, other errors stop with state 4, and
 * completion re-prepares the same player to keep the stream going.
 */
package com.ixlazo.stream;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import hr.lanlelin.n156249769.service.AudioPlayerService;

import java.io.IOException;

/**
 * MediaPlayer Player
 * <p/>
 */
public class MediaPlayerContainer extends PlayerContainer implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = MediaPlayerContainer.class.getName();

    private MediaPlayer mediaPlayer;
    private boolean prepared;

    public MediaPlayerContainer(AudioPlayerService service) {
        super(service);
    }

    @Override
    public boolean play(String url) {
        if (super.play(url)) {
            if (initMediaPlayer(url)) {
                // play still returns true when the source cannot be set, because initMediaPlayer
                // has already stopped with state 4 in that case.
                mediaPlayer.prepareAsync();
            }
            return true;
        }
        return false;
    }

    /**
     * Initiating player and releasing old one
     *
     * @return false when the url cannot be the player's source; the stream then ends in error
     */
    private boolean initMediaPlayer(String url) {
        // The old player is released and the state set to 3 before a new one replaces it, so two
        // players never hold the stream at once.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            service.setState(3);
        }

        mediaPlayer = new MediaPlayer();
        prepared = false;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The partial wake lock keeps the CPU running while the screen is off so playback
        // continues; it needs the WAKE_LOCK permission.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        try {
            mediaPlayer.setDataSource(service, Uri.parse(url));
            return true;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IllegalStateException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        // A player without a source cannot be prepared.
        stop(4);
        return false;
    }

    @Override
    public void stop() {
        stop(0);
    }

    @Override
    public void stop(int state) {
        service.setState(state);
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // state 5 keeps audio focus and the foreground notification
        if (state != 5) {
            audioManager.abandonAudioFocus(this);
            service.stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stop();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mediaPlayer.start();
        mediaPlayer.setVolume(1.0f, 1.0f);
        service.startForeground();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Error while streaming " + url + " (what[" + what + "], extra[" + extra + "])");

        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
        }
        // Reset returns the player to idle, clearing the error state before it is rebuilt or
        // stopped.
        mediaPlayer.reset();

        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.e(TAG, "MEDIA_ERROR_SERVER_DIED - try to play stream again");
                // The player is rebuilt from the stored url and prepared again, with state 2 set
                // while it prepares; if the source fails, initMediaPlayer has already stopped with
                // state 4.
                if (initMediaPlayer(url)) {
                    mediaPlayer.prepareAsync();
                    service.setState(2);
                }
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            default:
                stop(4);
        }

        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // State 2 is what onError and this method set around a re-prepare, so completing in that
        // state means preparing led to no playback and the stream is stopped.
        if (service.getState() == 2) {
            Log.w(TAG, "MediaPlayer refused to play current item. Bailing on prepare.");
            stop();
        } else {
            Log.i(TAG, "Stream " + url + "completed - try to play stream again");

            // Re-preparing the same player restarts the stream after it ends; a completed player
            // is stopped first, since it cannot be prepared from that state.
            mediaPlayer.stop();
            prepared = false;
            mediaPlayer.prepareAsync();
            service.setState(2);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.i(TAG, "Received info for stream " + url + " (what[" + what + "], extra[" + extra + "])");
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                stop(5);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                service.setState(5);
                // Transient loss sets state 5 and pauses without releasing, so the prepared player
                // can start again on AUDIOFOCUS_GAIN.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // Ducking lowers both channels to 0.3 instead of pausing; AUDIOFOCUS_GAIN
                    // restores 1.0.
                    mediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer != null) {
                    if (!mediaPlayer.isPlaying()) {
                        // A prepared player that is not playing was paused by a transient loss;
                        // onPrepared starts it again at full volume, as it does one still preparing
                        // once it is ready.
                        if (prepared) {
                            this.onPrepared(mediaPlayer);
                        }
                    } else {
                        mediaPlayer.setVolume(1.0f, 1.0f);
                    }
                } else if (initMediaPlayer(url)) {
                    mediaPlayer.prepareAsync();
                }
                break;
        }
    }
}
