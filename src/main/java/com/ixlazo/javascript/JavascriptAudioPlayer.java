/*
 * Exposes play and stop to the page and turns each into a start command for AudioPlayerService,
 * carrying the stream URL for play and a null URL for stop. As a Fragment it uses its host
 * activity as the context, so it must be attached when the page calls.
 */
package com.ixlazo.javascript;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.JavascriptInterface;

import hr.lanlelin.n156249769.service.AudioPlayerService;

/**
 * The page's "seAudioPlayer" object: plays and stops a stream through AudioPlayerService.
 */
public class JavascriptAudioPlayer extends Fragment {
    public static final String TAG = JavascriptAudioPlayer.class.getName();

    @JavascriptInterface
    public void play(String url) {
        send(AudioPlayerService.ACTION_PLAY, url);
    }

    @JavascriptInterface
    public void stop() {
        send(AudioPlayerService.ACTION_STOP, null);
    }

    private void send(String action, String url) {
        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
        intent.setAction(action);
        intent.putExtra(AudioPlayerService.EXTRA_URL, url);
        getActivity().startService(intent);
    }
}
