/*
 * Robolectric checks of the live-wallpaper engine that GlLwpService creates, made against the
 * renderer's Robolectric shadow and the EGL counts that TestSupport.egl returns. startEngine
 * attaches a home-screen (non-preview) engine, gives the device an accelerometer and a gyroscope,
 * makes the engine visible and creates a 400x800 surface. It then waits until the render thread
 * has started the native side and handed it a texture. Each test drives the engine through its
 * callbacks (visibility, touch, destroy) and renderer.setParameters, then asserts what reached the
 * shadow, the sensor manager and EGL. destroyEngine runs onDestroy only if the test has not
 * already stopped the renderer.
 */
package lib.sparkslwp.wallpaper;

import static lib.sparkslwp.TestSupport.egl;
import static lib.sparkslwp.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import java.util.List;

import lib.host.AndroidHost;
import lib.sparkslwp.TestSupport;
import lib.sparkslwp.gl.NativeGlRenderer;
import lib.sparkslwp.gl.ShadowNativeGlRenderer;
import lib.sparkslwp.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlLwpServiceTest {

    private ShadowSensorManager sensors;
    private WallpaperService.Engine engine;
    private NativeGlRenderer renderer;
    private ShadowNativeGlRenderer nativeSide;

    @Before
    public void startEngine() throws Exception {
        TestSupport.reset();
        sensors = AndroidHost.addMotionSensors(RuntimeEnvironment.getApplication());
        // Passing false makes AndroidHost mark the engine wrapper as not a preview before onCreate
        // runs, so the engine behaves as the home-screen wallpaper.
        engine = AndroidHost.attachEngine(Robolectric.setupService(GlLwpService.class), false);
        // The engine's private renderer field is read by reflection, so renaming that field breaks
        // every test here.
        renderer = ReflectionHelpers.getField(engine, "renderer");
        // The shadow records what the renderer passes to its native side: size, start and stop
        // state, touches, sensor values, textures and parameter values.
        nativeSide = Shadow.extract(renderer);
        engine.onVisibilityChanged(true);
        // AndroidHost calls surfaceCreated and then surfaceChanged with 400x800 on each registered
        // callback. Visibility is already true at this point, so the renderer can start drawing as
        // soon as the surface exists.
        AndroidHost.surfaceCreated(engine.getSurfaceHolder(), 400, 800);
        // The render thread does this work asynchronously, so the test polls until both the start
        // and the first texture upload have happened.
        waitFor(() -> nativeSide.started && nativeSide.texture != null);
    }

    @After
    public void destroyEngine() {
        // One test calls onDestroy itself; this check keeps teardown from destroying the engine a
        // second time.
        if (!nativeSide.stopped) {
            engine.onDestroy();
        }
    }

    /**
     * Reads renderingEnabled from the renderer's private renderThread by reflection. False means
     * the thread has stopped drawing frames and is waiting to be woken.
     */
    private boolean renderingEnabled() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(renderer, "renderThread"), "renderingEnabled");
    }

    /**
     * Builds a MotionEvent from x,y pairs, one pointer per pair, with ids 0, 1, … and pressure 1.
     * For example, (ACTION_MOVE, 100, 200, 300, 600) gives pointers at (100,200) and (300,600). A
     * trailing unpaired value is dropped, because count is length / 2.
     */
    private static MotionEvent touch(final int action, final float... xy) {
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; ++i) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Clears the shadow's touch list under its own monitor and then dispatches the event. The list
     * itself is returned, so it holds only the records this event produced.
     */
    private List<float[]> touchesAfter(final MotionEvent event) {
        synchronized (nativeSide.touches) {
            nativeSide.touches.clear();
        }
        engine.onTouchEvent(event);
        return nativeSide.touches;
    }

    @Test
    public void surfaceStartsEglRendersFramesThenIdlesUntilWoken() throws Exception {
        assertEquals(400, nativeSide.width);
        assertEquals(800, nativeSide.height);
        // The chosen config is the row with 24 depth bits, 8 stencil bits and no samples from the
        // EGL config table, not the 16-depth row listed before it.
        assertArrayEquals(new int[] { 16, 5, 6, 5, 0, 24, 8, 0 }, (int[]) egl("contextConfig"));
        assertEquals(1, (int) egl("surfaces"));
        // After its first frames the render thread switches rendering off. The test waits for that
        // idle state with at least one swap done.
        waitFor(() -> !renderingEnabled() && (int) egl("swaps") > 0);

        final int swaps = (int) egl("swaps");
        // While rendering stays off, no swaps may happen during the sleep.
        Thread.sleep(100);
        assertEquals(swaps, (int) egl("swaps"));

        // A touch has to wake the thread, which shows up as at least one further swap.
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        waitFor(() -> (int) egl("swaps") > swaps);
        // A parameter change must also wake the idle thread, and the wait asks for a second extra
        // swap.
        renderer.setParameters(ShadowNativeGlRenderer.TOUCH, 0);
        waitFor(() -> (int) egl("swaps") > swaps + 1);
    }

    @Test
    public void visibilityPausesAndResumesRendererAndSensors() {
        final SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        final Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // With the gyroscope turned on and the accelerometer left at its starting value, resuming
        // is expected to register a listener for each of the two sensors.
        renderer.setParameters(ShadowNativeGlRenderer.GYROSCOPE, 1);

        // Hiding pauses the native side and unregisters every sensor listener.
        engine.onVisibilityChanged(false);
        assertFalse(nativeSide.resumed);
        assertTrue(sensors.getListeners().isEmpty());

        engine.onVisibilityChanged(true);
        assertTrue(nativeSide.resumed);
        assertEquals(2, sensors.getListeners().size());
        for (final Sensor sensor : new Sensor[] { accelerometer, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) }) {
            assertTrue(sensors.getListeners().stream().anyMatch(listener -> sensors.hasListener(listener, sensor)));
        }
        // A reading sent to the accelerometer listeners reaches the native side unchanged, as {1,
        // 2, 3}.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] { 1, 2, 3 }).setTimestamp(1).build(), accelerometer);
        assertArrayEquals(new float[] { 1, 2, 3 }, nativeSide.accelerometer, 0);

        // Once both sensor parameters are 0, a pause-and-resume cycle registers no listener. Which
        // sensors get registered is decided again on each resume.
        renderer.setParameters(ShadowNativeGlRenderer.ACCELEROMETER, 0);
        renderer.setParameters(ShadowNativeGlRenderer.GYROSCOPE, 0);
        engine.onVisibilityChanged(false);
        engine.onVisibilityChanged(true);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void touchesReachTheRendererAsSurfaceFractionsWithYFlipped() {
        List<float[]> touches = touchesAfter(touch(MotionEvent.ACTION_DOWN, 100, 200));
        // The record is {x / width, 1 − y / height, 1, pointer index, action}. On the 400x800
        // surface, (100, 200) gives 100/400 = 0.25 and 1 − 200/800 = 0.75.
        assertArrayEquals(new float[] { 0.25f, 0.75f, 1, 0, MotionEvent.ACTION_DOWN }, touches.get(0), 1e-6f);

        touches = touchesAfter(touch(MotionEvent.ACTION_MOVE, 100, 200, 300, 600));
        // A move produces one record per pointer. The second pointer, at (300, 600), becomes 0.75
        // and 1 − 0.75 = 0.25.
        assertEquals(2, touches.size());
        assertArrayEquals(new float[] { 0.75f, 0.25f, 1, 1, MotionEvent.ACTION_MOVE }, touches.get(1), 1e-6f);
    }

    @Test
    public void touchMappingOfUpDownAndPointerEvents() {
        // POINTER_DOWN with index 1 in the pointer-index bits produces a first record for pointer
        // 1 at (300, 600), reported with the plain DOWN code.
        final int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        assertArrayEquals(new float[] { 0.75f, 0.25f, 1, 1, MotionEvent.ACTION_DOWN },
                touchesAfter(touch(pointerDown, 100, 200, 300, 600)).get(0), 1e-6f);
        final int pointerUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // POINTER_UP is reported as UP.
        assertEquals(MotionEvent.ACTION_UP, touchesAfter(touch(pointerUp, 100, 200, 300, 600)).get(0)[4], 0);
        assertEquals(MotionEvent.ACTION_UP, touchesAfter(touch(MotionEvent.ACTION_UP, 0, 800)).get(0)[4], 0);
        // y = 800 on an 800-high surface flips to 1 − 800/800 = 0.
        assertEquals(0, touchesAfter(touch(MotionEvent.ACTION_UP, 0, 800)).get(0)[1], 0);
        // CANCEL is reported with the DOWN action code.
        assertEquals(MotionEvent.ACTION_DOWN, touchesAfter(touch(MotionEvent.ACTION_CANCEL, 0, 0)).get(0)[4], 0);
    }

    @Test
    public void antialiasingRebuildsEglWithTheRequestedSamples() {
        // Antialiasing level 2 makes the render thread rebuild EGL. The new context's config must
        // have 4 in its EGL_SAMPLES column, which is the last column.
        renderer.setParameters(ShadowNativeGlRenderer.ANTIALIASING, 2);
        waitFor(() -> nativeSide.contextsRecreated == 1);
        assertEquals(4, ((int[]) egl("contextConfig"))[7]);
        // Only one context is alive after the rebuild, so the old context has been destroyed.
        assertEquals(1, (int) egl("contexts"));
    }

    @Test
    public void texturesComeFromTheBackgroundAssets() {
        // The private fnGetTexturesCount is called by reflection and reports three background
        // textures.
        assertEquals(3, (int) ReflectionHelpers.callInstanceMethod(renderer, "fnGetTexturesCount"));
        assertEquals(8, nativeSide.textureWidth);
        assertEquals(4, nativeSide.textureHeight);
        // The 8x4 texture arrives as 32 ARGB ints, one per pixel.
        assertEquals(32, nativeSide.texture.length);
        assertEquals(0xFFE0A020, nativeSide.texture[0]);

        // No waitFor is used here: the new background's pixels are already on the native side when
        // setParameters returns.
        renderer.setParameters(ShadowNativeGlRenderer.BACKGROUND, 2);
        assertEquals(0xFFF2EEE0, nativeSide.texture[31]);
    }

    @Test
    public void destroyEndsTheThreadFreesEglAndLeavesSettings() {
        // The thread is captured before destroy so the test can check that this same thread has
        // ended.
        final Thread thread = ReflectionHelpers.getField(renderer, "renderThread");
        engine.onDestroy();

        // onDestroy returns only after the render thread has finished, and after its EGL context
        // and surface have been released.
        assertFalse(thread.isAlive());
        assertEquals(0, (int) egl("contexts"));
        assertEquals(0, (int) egl("surfaces"));
        assertTrue(nativeSide.stopped);
        // The renderer is also removed from the static renderer list in Settings.
        assertFalse(((List<?>) ReflectionHelpers.getStaticField(Settings.class, "renderers")).contains(renderer));
    }
}
