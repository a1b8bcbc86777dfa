package com.cytanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The tests' wait on the main looper, and the activity the app starts next. */
public final class Waits {

    private Waits() {
    }

    /** Runs the main looper (and its clock) until the condition holds, for 30 s at most. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the next activity the app starts (Robolectric's permission prompt is passed). */
    public static Intent nextStarted() {
        final Intent[] started = new Intent[1];
        waitFor(() -> {
            // Robolectric hands the latest start first: the looper runs before it is asked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) started[0] = intent;
            return started[0] != null;
        });
        return started[0];
    }

    /** Opens the activity the app starts next, which must be of this type. */
    public static <T extends Activity> T opens(Class<T> type) {
        Intent intent = nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
