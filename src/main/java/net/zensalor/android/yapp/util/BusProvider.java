package net.zensalor.android.yapp.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's single event bus. ThreadEnforcer.ANY lets services post from their worker threads;
 * subscribers that touch views move to the UI thread themselves.
 */
public final class BusProvider {
    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
