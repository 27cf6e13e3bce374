package hr.lanlelin.n156249769.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.urbanairship.push.PushManager;

import hr.lanlelin.n156249769.HomeActivity;
import hr.lanlelin.n156249769.event.BusProvider;
import hr.lanlelin.n156249769.event.WebViewLoadEvent;

/**
 * Receives the push service's intents. A notification that the user opened brings HomeActivity
 * up with the push's alert, which is handed to the page once it shows.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent launch = new Intent(context, HomeActivity.class);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            launch.putExtra(PushManager.EXTRA_ALERT, intent.getStringExtra(PushManager.EXTRA_ALERT));
            context.startActivity(launch);
        }
    }

    /**
     * Calls the page's onPushNotification(alert) for an alert that the intent carries, and removes
     * it from the intent so that it is handed over once.
     */
    public static void handleIntent(Context context, Intent intent) {
        String alert = intent == null ? null : intent.getStringExtra(PushManager.EXTRA_ALERT);
        if (alert != null) {
            intent.removeExtra(PushManager.EXTRA_ALERT);
            BusProvider.getInstance().post(new WebViewLoadEvent("onPushNotification", alert));
        }
    }
}
