package hr.lanlelin.n156249769.event;

import com.squareup.otto.Bus;

/**
 * Holds the application's one event bus.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static Bus getInstance() {
        return BUS;
    }
}
