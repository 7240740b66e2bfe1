/*
 * Starts a HomeActivity, or a subclass, with the launcher's home intent, after clearing the static
 * singletons so each test begins fresh. It then creates and starts the OverlayService from the
 * intent the activity recorded, waits for the activity's background loading to finish, and runs
 * the main looper's pending work. The controller stays in a static field so tests can pause the
 * activity or send it new intents.
 */
package app.overlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.locks.LockSupport;

/** Starts the home as Android does, with the app's singletons new, and its overlay service. */
final class Homes {

    static ActivityController<? extends HomeActivity> controller;

    static HomeActivity start() {
        return start(HomeActivity.class);
    }

    static <T extends HomeActivity> T start(Class<T> cls) {
        // Database.instance is set through reflection, while the other statics are assigned
        // directly.
        ReflectionHelpers.setStaticField(Database.class, "instance", null);
        OverlayConfig.instance = null;
        OverlayConfig.orientation = '\0';
        OverlayService.instance = null;
        HomeActivity.currentUrl = null;
        ActivityController<T> c = Robolectric.buildActivity(cls,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        controller = c;
        // During setup the activity starts the overlay service; Robolectric only records the
        // start, so the service is built from the recorded intent and given a start command.
        Intent service = shadowOf(c.get().getApplication()).getNextStartedService();
        Robolectric.buildService(OverlayService.class, service).create().startCommand(0, 1);
        // Waits (5 s at most) for HomeActivity.loadAppsInBackground, then runs what it posted.
        for (int i = 0; i < 500 && loading(); i++)
            LockSupport.parkNanos(10_000_000);
        // Running the main looper applies what the background loading posted.
        idle();
        return c.get();
    }

    /**
     * True while any other thread has a frame from HomeActivity or one of its nested classes on
     * its stack. The loop above polls it every 10 ms, up to 500 times.
     */
    private static boolean loading() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : t.getValue())
                if (t.getKey() != Thread.currentThread() && e.getClassName().startsWith(HomeActivity.class.getName()))
                    return true;
        return false;
    }

    static void idle() {
        // Runs every task now pending on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Homes() {
    }
}
