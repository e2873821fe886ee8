/*
 * Launches the app inside Robolectric against a local directory server and reports what its first
 * screen shows. main starts the server, points the yapp.itunes.url and yapp.gpodder.url properties
 * at it, runs Host through JUnit, prints any failure traces, stops the server and exits with 0 on
 * success or 1 otherwise. Host.launch resolves and builds the manifest's launcher activity, lets
 * the main looper run for about a second, prints the action bar title, its tabs and each shown
 * text, then draws the window into a PNG.
 */
package net.zensalor.android.yapp.start;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import net.zensalor.android.yapp.stubs.DirectoryServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app in its host, as Android would: Robolectric creates YAPPApplication and launches
 * the manifest's launcher activity. The stand-in directory server (stubs/) is started first and
 * the app is pointed at it. Prints what the screen shows and writes target/start-screen.png.
 */
public class StartApp {

    public static void main(String[] args) throws Exception {
        DirectoryServer server = DirectoryServer.start();
        // Set before runClasses, so both properties are already in place when Robolectric creates
        // the application in this same JVM.
        System.setProperty("yapp.itunes.url", server.getBaseUrl());
        System.setProperty("yapp.gpodder.url", server.getBaseUrl());
        // JUnitCore runs Host under its RobolectricTestRunner; failures come back in the Result
        // rather than as thrown exceptions.
        Result result = JUnitCore.runClasses(Host.class);
        for (org.junit.runner.notification.Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        // The exit code follows the JUnit result, and System.exit ends the process even if other
        // threads are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs through JUnit, so the host's part is one JUnit entry point. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void launch() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first launcher activity resolved for this package; get(0) throws if the
            // manifest declares none.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
            launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setup() runs create, start, postCreate, resume and visible, as a real launch would.
            Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();
            // Twenty rounds of idling with 50 ms sleeps, about one second, give work posted from
            // background threads time to reach the main looper and run before the screen is read.
            for (int i = 0; i < 20; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            // The cast requires the launcher activity to be an ActionBarActivity; any other kind
            // fails the run with a ClassCastException.
            ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " - " + actionBar.getTitle());
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                System.out.println("Tab: " + actionBar.getTabAt(i).getText()
                        + (actionBar.getSelectedNavigationIndex() == i ? " (selected)" : ""));
            }
            printTexts(activity.getWindow().getDecorView());

            View decor = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; createBitmap throws if either width
            // or height is 0.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                // The relative path resolves against the working directory, so target must exist
                // there or the stream cannot open.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        }

        /**
         * Depth-first walk that prints each shown, non-empty TextView; a hidden view returns at
         * once, so its whole subtree is skipped.
         */
        private static void printTexts(View view) {
            if (!view.isShown()) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("Text: " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
