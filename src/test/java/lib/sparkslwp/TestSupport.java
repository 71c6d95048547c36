/*
 * Restores the static state of Settings, Billing, ShadowNativeGlRenderer and the EGL class that
 * Robolectric keeps between tests in one process, so each test class calls reset first in setUp.
 * Also provides a polling wait that keeps the main looper running while other threads finish their
 * work.
 */
package lib.sparkslwp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import javax.microedition.khronos.egl.EGLContext;

import java.util.List;
import java.util.function.BooleanSupplier;

import lib.billing.Billing;
import lib.sparkslwp.gl.ShadowNativeGlRenderer;
import lib.sparkslwp.settings.Settings;

import org.robolectric.util.ReflectionHelpers;

/** Resets the process-wide state that Robolectric keeps between tests, and waits on threads. */
public final class TestSupport {

    /**
     * Read once at class load, so reset can put back the initial EGL config table after a test has
     * swapped in its own rows.
     */
    private static final int[][] CONFIGS = egl("configs");

    private TestSupport() {
    }

    public static void reset() {
        ((List<?>) ReflectionHelpers.getStaticField(Settings.class, "renderers")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(Settings.class, "activities")).clear();
        ((List<?>) ReflectionHelpers.getStaticField(Billing.class, "purchases")).clear();
        // With elements null, encodeElements returns null, as SettingsTest checks.
        ReflectionHelpers.setStaticField(Settings.class, "elements", null);
        for (final String flag : new String[] { "promptShown", "hasPaidElements", "flagSilent", "flagAccelerometer",
                "flagGyroscope", "locked" }) {
            ReflectionHelpers.setStaticField(Settings.class, flag, false);
        }
        // showPaidTitle is the one flag restored to true; changeCount 0 restarts the prompt count.
        ReflectionHelpers.setStaticField(Settings.class, "showPaidTitle", true);
        ReflectionHelpers.setStaticField(Settings.class, "changeCount", 0);
        ShadowNativeGlRenderer.silent = false;
        setEgl("configs", CONFIGS);
        // Counters of contexts, surfaces and swaps go back to zero.
        for (final String count : new String[] { "contexts", "surfaces", "swaps" }) {
            setEgl(count, 0);
        }
    }

    /**
     * The state of the EGL stand-in, which lives outside Robolectric's sandbox: the sandbox's own
     * EGLImpl is the framework's.
     */
    public static <T> T egl(final String field) {
        // Reads a static field from the runtime class of the object that EGLContext.getEGL
        // returns; egl("configs"), for example, gives the config rows that EglConfigChooser sees.
        return ReflectionHelpers.getStaticField(EGLContext.getEGL().getClass(), field);
    }

    public static void setEgl(final String field, final Object value) {
        ReflectionHelpers.setStaticField(EGLContext.getEGL().getClass(), field, value);
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(final int seconds, final BooleanSupplier condition) {
        // The deadline is kept in nanoseconds and computed as a long: 5 seconds is 5,000,000,000,
        // which is more than an int can hold.
        final long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                fail("timed out");
            }
            // Idles the main looper on each round so that posted callbacks can make the condition
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle after success runs anything the final step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(final BooleanSupplier condition) {
        // The default limit is 5 seconds.
        waitFor(5, condition);
    }
}
