package hr.lanlelin.n156249769.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import hr.lanlelin.n156249769.IxlazoApp;
import hr.lanlelin.n156249769.event.BusProvider;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does Android's part for the tests and the start: runs the UpdateService intents that the app
 * starts, and idles the main looper.
 */
public final class AppHost {

    public static IxlazoApp app() {
        return (IxlazoApp) RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the started UpdateService intents, and those that their results start, until none is
     * left; other started services are dropped.
     */
    public static void runUpdateServices() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (UpdateService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(UpdateService.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }

    /**
     * Idles the main looper until the condition holds, for work on background threads.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    /**
     * The bus is static and outlives a test: takes off what the test left registered.
     */
    public static void unregister(Object... objects) {
        for (Object object : objects) {
            try {
                BusProvider.getInstance().unregister(object);
            } catch (IllegalArgumentException notRegistered) {
                // already off
            }
        }
    }
}
