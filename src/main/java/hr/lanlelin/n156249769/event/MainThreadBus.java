package hr.lanlelin.n156249769.event;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

/**
 * Hands each post to the wrapped bus on the main thread, so that JavaScript bridges may post from
 * their own threads.
 */
public class MainThreadBus extends Bus {
    private final Bus bus;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MainThreadBus(Bus bus) {
        this.bus = bus;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            bus.post(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bus.post(event);
                }
            });
        }
    }
}
