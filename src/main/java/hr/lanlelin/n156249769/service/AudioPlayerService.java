/*
 * Runs playback as a started service driven by PLAY and STOP intents. play stops any current
 * player, sets the state to preparing and tries an AACPlayerContainer, then falls back to a
 * MediaPlayerContainer. The state is read and written from outside through getState and setState.
 * startForeground shows an ongoing notification and sets the state to playing.
 */
package hr.lanlelin.n156249769.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.ixlazo.stream.AACPlayerContainer;
import com.ixlazo.stream.MediaPlayerContainer;
import com.ixlazo.stream.PlayerContainer;

import hr.lanlelin.n156249769.R;

/**
 * Plays one stream at a time. State: 0 stopped, 1 playing, 2 preparing, 3 replaced, 4 error,
 * 5 paused for audio focus.
 */
public class AudioPlayerService extends Service {
    public static final String ACTION_PLAY = "com.ixlazo.intent.action.PLAY";
    public static final String ACTION_STOP = "com.ixlazo.intent.action.STOP";
    public static final String EXTRA_URL = "url";

    private static final int NOTIFICATION_ID = 1;

    private PlayerContainer container;
    /**
     * volatile, so a value set on one thread is seen by reads on another.
     */
    private volatile int state;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent, which is then treated as no action.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_URL));
        } else if (ACTION_STOP.equals(action) && container != null) {
            container.stop();
        }
        // With START_NOT_STICKY the system does not recreate the service after its process is
        // killed, unless new start intents are pending.
        return START_NOT_STICKY;
    }

    /**
     * Tries the AAC player first; the MediaPlayer takes over when it declines.
     */
    private void play(String url) {
        if (container != null) {
            container.stop();
        }
        // State 2 (preparing) is set before either player is tried.
        state = 2;
        container = new AACPlayerContainer(this);
        // A false result means the AAC player declined the URL. The fallback's own result is not
        // checked.
        if (!container.play(url)) {
            container = new MediaPlayerContainer(this);
            container.play(url);
        }
    }

    @Override
    public void onDestroy() {
        if (container != null) {
            container.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Puts the service in the foreground with an ongoing notification, and marks it playing.
     */
    public void startForeground() {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.ixlazo_app_name))
                .setOngoing(true)
                .getNotification();
        startForeground(NOTIFICATION_ID, notification);
        // 1 means playing in the state list above.
        state = 1;
    }
}
