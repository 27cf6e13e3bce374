/*
 * Tests AudioPlayerService as it is driven by the seAudioPlayer bridge. The bridge's play and stop
 * calls start the service with an intent. deliver hands the next such intent to onStartCommand of
 * a service that the test built itself, and getState is then read after each step. With aacEnabled
 * true the stream plays without any MediaPlayer; with it false a shadowed MediaPlayer plays, and
 * the test fires that player's error and completion listeners. Audio focus changes are sent
 * through the listener of the service's last focus request.
 */
package hr.lanlelin.n156249769.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ixlazo.javascript.JavascriptAudioPlayer;
import com.sun.net.httpserver.HttpServer;

import hr.lanlelin.n156249769.HomeActivityCase;
import hr.lanlelin.n156249769.IxlazoApp;
import hr.lanlelin.n156249769.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * seAudioPlayer from the app's start; the test starts AudioPlayerService as Android would. The
 * stream comes from a server on this machine that sends a little every 20 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerServiceTest extends HomeActivityCase {
    private HttpServer server;
    private String stream;
    private JavascriptAudioPlayer player;
    private AudioPlayerService service;
    /**
     * Every MediaPlayer the create listener sees, in creation order.
     */
    private final List<MediaPlayer> mediaPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // Length 0 sends a chunked body of no fixed size, which keeps going as long as the
            // handler writes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            try {
                // 500 chunks of 256 bytes, 20 ms apart: about 10 s and 128,000 bytes.
                for (int i = 0; i < 500; i++) {
                    out.write(new byte[256]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception listenerGone) {
                // the player stopped reading
            }
            exchange.close();
        });
        server.start();
        stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live.aac";
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(mediaPlayer));
        player = bridge("seAudioPlayer");
        // Drops the services started when the activity started, so deliver gets the one that play
        // or stop started.
        shadowOf(AppHost.app()).clearStartedServices();
        // Built without an intent; onStartCommand comes only through deliver.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.stop(0);
        // The config is static, so aacEnabled is put back for the next test.
        IxlazoApp.config.setProperty("aacEnabled", "true");
    }

    /** Hands the service the intent that the page's call started. */
    private void deliver() {
        service.onStartCommand(shadowOf(AppHost.app()).getNextStartedService(), 0, 1);
        AppHost.idle();
    }

    private void waitForState(int state) throws Exception {
        // waitUntil returns after about 10 s even if the state never comes, and the assertion then
        // fails.
        AppHost.waitUntil(() -> service.getState() == state);
        assertEquals(state, service.getState());
    }

    private AudioManager.OnAudioFocusChangeListener focus() {
        return shadowOf(service.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    @Test
    public void aacStreamPlaysInTheForegroundUntilStopped() throws Exception {
        player.play(stream);
        deliver();
        waitForState(1);
        // The AAC path creates no MediaPlayer.
        assertTrue(mediaPlayers.isEmpty());
        assertEquals(activity.getString(R.string.ixlazo_app_name),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());

        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(5, service.getState());
        Thread.sleep(500); // the stopped reader reports its stop before focus comes back
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitForState(1);
        assertFalse(shadowOf(service).isForegroundStopped());

        player.stop();
        deliver();
        AppHost.waitUntil(() -> shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, service.getState());

        player.play(stream); // a new player, whose stream the server cuts
        deliver();
        waitForState(1);
        // Cutting the stream moves the state to 4, stops the foreground and abandons focus with
        // the same listener.
        server.stop(0);
        waitForState(4);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(focus(), shadowOf(service.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void mediaPlayerTakesOverWithoutAacAndFollowsAudioFocus() {
        IxlazoApp.config.setProperty("aacEnabled", "false");
        player.play(stream);
        deliver();
        // With AAC off, one MediaPlayer is created and started for the stream.
        assertEquals(1, mediaPlayers.size());
        ShadowMediaPlayer media = shadowOf(mediaPlayers.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(1, service.getState());

        // A transient loss pauses the player (state 5), and a gain starts it again (state 1).
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(ShadowMediaPlayer.State.PAUSED, media.getState());
        assertEquals(5, service.getState());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(ShadowMediaPlayer.State.STARTED, media.getState());
        assertEquals(1, service.getState());

        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // Ducking lowers the volume to 0.3 until focus comes back at 1.0.
        assertEquals(0.3f, media.getLeftVolume(), 0.001f);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, media.getLeftVolume(), 0.001f);

        player.stop();
        deliver();
        assertEquals(0, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With no media info for the source, the last play only has to run without throwing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        player.play(stream);
        deliver();
    }

    @Test
    public void serverDeathAndStreamEndPrepareAgainAndOtherErrorsStop() {
        IxlazoApp.config.setProperty("aacEnabled", "false");
        player.play(stream);
        deliver();

        // Once the server dies, a focus gain leaves the state at 2; idling creates and starts a
        // second player, which returns the state to 1.
        shadowOf(mediaPlayers.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, service.getState());
        AppHost.idle();
        assertEquals(2, mediaPlayers.size());
        assertNotSame(mediaPlayers.get(0), mediaPlayers.get(1));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayers.get(1)).getState());
        assertEquals(1, service.getState());

        // The end of the stream also gives state 2; after idling, the same second player is
        // started again.
        shadowOf(mediaPlayers.get(1)).invokeCompletionListener();
        assertEquals(2, service.getState());
        AppHost.idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mediaPlayers.get(1)).getState());
        assertEquals(1, service.getState());

        // Any other error moves the state to 4 and stops the foreground.
        shadowOf(mediaPlayers.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(4, service.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
