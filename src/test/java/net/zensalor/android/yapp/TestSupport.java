package net.zensalor.android.yapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.zensalor.android.yapp.stubs.DirectoryServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the stand-in server, waiting for loaders, and the device's part of started services. */
public final class TestSupport {

    private static DirectoryServer sServer;

    private TestSupport() {
    }

    /** Starts the stand-in directory server once and points the app at it; returns its base URL. */
    public static synchronized String startServer() {
        if (sServer == null) {
            sServer = DirectoryServer.start();
        }
        System.setProperty("yapp.itunes.url", sServer.getBaseUrl());
        System.setProperty("yapp.gpodder.url", sServer.getBaseUrl());
        return sServer.getBaseUrl();
    }

    /** Runs the main looper until the condition holds (loaders and services work on real threads). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Android's part: creates each intent service that the app started and hands it its intent,
     * on this thread, until none is left. Returns the intents it ran.
     */
    public static List<Intent> runStartedIntentServices() throws Exception {
        List<Intent> ran = new ArrayList<Intent>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            if (!IntentService.class.isAssignableFrom(serviceClass)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            IntentService service = Robolectric.buildService((Class<? extends IntentService>) serviceClass, intent).create().get();
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
            service.onDestroy();
            ShadowLooper.idleMainLooper();
            ran.add(intent);
        }
        return ran;
    }
}
