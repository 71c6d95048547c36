/*
 * Tests EglConfigChooser.chooseConfig against config tables written into the EGL class with
 * setEgl. Each row lists buffer, red, green, blue, alpha, depth, stencil and sample sizes in KEYS
 * order. choose reads the chosen config back one attribute at a time, so a result compares
 * directly with a row.
 */
package lib.sparkslwp.gl;

import static lib.sparkslwp.TestSupport.setEgl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

import lib.sparkslwp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EglConfigChooserTest {

    /**
     * This is the column order of every config row in these tests.
     */
    private static final int[] KEYS = { EGL10.EGL_BUFFER_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE,
            EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_SAMPLES };

    private final EGL10 egl = (EGL10) EGLContext.getEGL();
    private final EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Replaces the whole config table, so only the given rows are candidates; with no rows,
     * chooseConfig throws IllegalArgumentException.
     */
    private int[] choose(final int samples, final int[]... configs) {
        setEgl("configs", configs);
        final EGLConfig config = EglConfigChooser.chooseConfig(egl, display, samples);
        final int[] row = new int[KEYS.length];
        for (int i = 0; i < KEYS.length; ++i) {
            final int[] value = new int[1];
            egl.eglGetConfigAttrib(display, config, KEYS[i], value);
            row[i] = value[0];
        }
        return row;
    }

    @Test
    public void ranksBufferThenDepthThenLessStencilThenSamples() {
        final int[] small = { 16, 5, 6, 5, 0, 16, 8, 0 };
        final int[] deep = { 16, 5, 6, 5, 0, 24, 8, 0 };
        final int[] deepNoStencil = { 16, 5, 6, 5, 0, 24, 0, 0 };
        final int[] tooDeep = { 16, 5, 6, 5, 0, 48, 0, 0 };
        // Among rows with the same 565 layout, depth 24 beats 16, no stencil beats stencil 8 at
        // equal depth, and the depth-48 row is not taken, so deepNoStencil wins.
        assertArrayEquals(deepNoStencil, choose(0, small, deep, deepNoStencil, tooDeep));

        final int[] two = { 16, 5, 6, 5, 0, 24, 0, 2 };
        final int[] four = { 16, 5, 6, 5, 0, 24, 0, 4 };
        // With samples 0 the row without samples wins; with 2 or 4, the row with exactly that
        // count wins whatever the row order.
        assertArrayEquals(deepNoStencil, choose(0, deepNoStencil, two, four));
        assertArrayEquals(four, choose(4, deepNoStencil, two, four));
        assertArrayEquals(two, choose(2, deepNoStencil, two, four));
        assertArrayEquals(four, choose(4, deepNoStencil, four, two));
    }

    @Test
    public void deeperConfigWithAnotherColourLayoutDoesNotReplaceTheMatch() {
        final int[] rgb565 = { 16, 5, 6, 5, 0, 16, 0, 0 };
        // The 5551 row has more depth but a different colour layout, so the 565 row is kept.
        assertArrayEquals(rgb565, choose(0, rgb565, new int[] { 16, 5, 5, 5, 1, 24, 0, 0 }));
    }

    @Test
    public void fallsBackToAnyColourLayout() {
        final int[] rgb888 = { 24, 8, 8, 8, 0, 16, 0, 0 };
        final int[] rgba8888 = { 32, 8, 8, 8, 8, 16, 0, 0 };
        // With no 565 row, another layout is taken, and here 8888 wins over 888; an empty table
        // throws.
        assertArrayEquals(rgba8888, choose(0, rgb888, rgba8888));
        assertThrows(IllegalArgumentException.class, () -> choose(0));
    }

    @Test
    public void maxSamplesIsTheHighestAmongTheBestLayouts() {
        // The depth-24 rows have 0 and 8 samples; the 16-sample row has only depth 16, so it is
        // not among the best and 8 is reported.
        choose(0, new int[] { 16, 5, 6, 5, 0, 24, 0, 0 }, new int[] { 16, 5, 6, 5, 0, 24, 0, 8 },
                new int[] { 16, 5, 6, 5, 0, 16, 0, 16 });
        assertEquals(8, EglConfigChooser.getMaxSamples());
    }
}
