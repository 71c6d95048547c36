/*
 * Stand-in for the native renderer library "sparkslwp": a Robolectric shadow of NativeGlRenderer's
 * native methods and static block, listed in robolectric.properties. It draws nothing. It keeps one
 * value per setting id and what it last received, declares its settings to the app when it starts,
 * and loads the chosen background texture through the renderer's callbacks.
 */
package lib.sparkslwp.gl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NativeGlRenderer.class)
public class ShadowNativeGlRenderer {

    public static final int SCHEME = 1, TOUCH = 2, VELOCITY = 3, BACKGROUND = 4, ANTIALIASING = 5, COLOR = 6,
            ACCELEROMETER = 7, GYROSCOPE = 8, SHADOWS = 9;
    /** Background textures, as assets/bg/NAME.png, and the samples of each antialiasing choice. */
    public static final String[] TEXTURES = { "Honeycomb", "Leather1", "Paper" };
    public static final int[] SAMPLES = { 0, 2, 4 };
    /** The native side's own setting for the silent bit (no ad prompts). */
    public static volatile boolean silent = false;

    // type, id, value, min, max, paid (1), and each element's labels: the title, then a combo's choices
    private static final int[][] ELEMENTS = {
            { 0, SCHEME, 0, 0, 0, 0 },
            { 1, TOUCH, 1, 0, 1, 0 },
            { 2, VELOCITY, 0, -5, 5, 0 },
            { 3, BACKGROUND, 0, 0, 0, 0 },
            { 3, ANTIALIASING, 0, 0, 0, 0 },
            { 4, COLOR, 0xFFFF8000, 0, 0, 0 },
            { 1, ACCELEROMETER, 1, 0, 1, 0 },
            { 1, GYROSCOPE, 0, 0, 1, 0 },
            { 1, SHADOWS, 0, 0, 1, 1 },
    };
    private static final String[][] LABELS = { { "Scheme" }, { "Touch" }, { "Velocity" }, null,
            { "Antialiasing", "No", "_2", "_4" }, { "Color" }, { "Dynamic" }, { "Gyroscope" }, { "Shadows" } };

    @RealObject
    private NativeGlRenderer renderer;

    public final Map<Integer, Integer> values = new ConcurrentHashMap<>();
    public final List<float[]> touches = new ArrayList<>();
    public volatile int width, height, contextsRecreated, textureWidth, textureHeight;
    public volatile float[] accelerometer, gyroscope;
    public volatile int[] texture;
    public volatile boolean started, resumed, stopped;
    private boolean dirty = false;

    /**
     * With an empty body, Robolectric runs none of NativeGlRenderer's own static block when the
     * class loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void nPause() {
        resumed = false;
    }

    @Implementation
    protected void nResume() {
        resumed = true;
    }

    @Implementation
    protected void nStop() {
        stopped = true;
    }

    @Implementation
    protected void nSetScreenSize(int width, int height, float dpi) {
        this.width = width;
        this.height = height;
        setDirty();
        if (!started) {
            start();
            started = true;
        }
    }

    @Implementation
    protected synchronized boolean nRender() {
        // Nothing is drawn here, unlike a real GL renderer. The result only tells whether a screen
        // size, touch or parameter call has come since the last render, and the flag is cleared.
        final boolean drawn = dirty;
        dirty = false;
        return drawn;
    }

    @Implementation
    protected void nTouch(float x, float y, float pressure, int pointerId, int action) {
        synchronized (touches) {
            touches.add(new float[] { x, y, pressure, pointerId, action });
        }
        setDirty();
    }

    @Implementation
    protected void nGyroscope(float x, float y, float z) {
        gyroscope = new float[] { x, y, z };
    }

    @Implementation
    protected void nAccelerometer(float x, float y, float z) {
        accelerometer = new float[] { x, y, z };
    }

    @Implementation
    protected void nParameter(int id, int value) {
        values.put(id, value);
        apply(id);
        setDirty();
    }

    @Implementation
    protected void nContextRecreated() {
        ++contextsRecreated;
        loadTexture();
    }

    private synchronized void setDirty() {
        dirty = true;
    }

    /** Reads the stored values, sets the flags, then declares the settings to the app. */
    private void start() {
        for (final int[] e : ELEMENTS) {
            values.putIfAbsent(e[1], e[2]);
        }

        final int[] stored = configure();
        if (stored != null) {
            for (int i = 2; i + 1 < stored.length; i += 2) {
                values.put(stored[i], stored[i + 1]);
            }
            configure();
        }

        ReflectionHelpers.callStaticMethod(NativeGlRenderer.class, "fnSetLockSettings", ClassParameter.from(boolean.class, false));
        ReflectionHelpers.callStaticMethod(NativeGlRenderer.class, "fnSetUiElementsCount",
                ClassParameter.from(int.class, ELEMENTS.length));
        for (int i = 0; i < ELEMENTS.length; ++i) {
            final int[] e = ELEMENTS[i];
            String[] labels = LABELS[i];
            if (labels == null) {
                final int count = Math.min(this.<Integer>call("fnGetTexturesCount"), TEXTURES.length);
                labels = new String[count + 1];
                labels[0] = "background";
                System.arraycopy(TEXTURES, 0, labels, 1, count);
            }
            call("fnAddUiElement", ClassParameter.from(int.class, e[0]), ClassParameter.from(String[].class, labels),
                    ClassParameter.from(int.class, e[1]), ClassParameter.from(int.class, values.get(e[1])),
                    ClassParameter.from(int.class, e[3]), ClassParameter.from(int.class, e[4]),
                    ClassParameter.from(boolean.class, e[5] != 0));
        }

        loadTexture();
        if (values.get(ANTIALIASING) != 0) {
            apply(ANTIALIASING);
        }
    }

    private void apply(int id) {
        if (id == BACKGROUND) {
            loadTexture();
        } else if (id == ANTIALIASING) {
            call("fnRequestMsaa", ClassParameter.from(int.class, SAMPLES[values.get(ANTIALIASING)]));
        } else if (id == ACCELEROMETER || id == GYROSCOPE) {
            configure();
        }
    }

    private int[] configure() {
        final int flags = (silent ? 1 : 0) | (values.get(ACCELEROMETER) != 0 ? 2 : 0) | (values.get(GYROSCOPE) != 0 ? 4 : 0);
        return call("fnConfigure", ClassParameter.from(int.class, flags));
    }

    private void loadTexture() {
        final int[] size = new int[2];
        texture = call("fnRequestTexture", ClassParameter.from(String.class, TEXTURES[values.get(BACKGROUND)] + ".png"),
                ClassParameter.from(int[].class, size));
        textureWidth = size[0];
        textureHeight = size[1];
    }

    private <T> T call(String method, ClassParameter<?>... parameters) {
        return ReflectionHelpers.callInstanceMethod(renderer, method, parameters);
    }
}
