/*
 * Base for the stream players: it holds the owning service, the system AudioManager and the url of
 * the last play call, and acts as the focus listener. Subclasses start their own player only when
 * super.play returns true, meaning AUDIOFOCUS_GAIN on the music stream was granted.
 */
package com.ixlazo.stream;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import hr.lanlelin.n156249769.service.AudioPlayerService;

public abstract class PlayerContainer implements AudioManager.OnAudioFocusChangeListener {

    private static final String TAG = PlayerContainer.class.getName();

    protected String url;

    protected final AudioPlayerService service;
    protected final AudioManager audioManager;

    public PlayerContainer(AudioPlayerService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void stop();

    public abstract void stop(int state);

    public abstract void onDestroy();

    public boolean play(String url) {
        // The url is stored before focus is requested, so it is kept even when play returns false.
        this.url = url;

        // A stream plays for as long as the user wants it, so focus is asked for without end.
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.e(TAG, "Could not get audio focus: " + result);
            return false;
        }
        return true;
    }
}
