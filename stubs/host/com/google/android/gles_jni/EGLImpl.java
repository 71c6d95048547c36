/*
 * Stand-in for the GPU's EGL (the native EGLImpl that EGLContext.getEGL() creates), on the test
 * class path ahead of the native class. One display with the configs in CONFIGS; contexts and
 * window surfaces are handles that it counts; swaps succeed. Nothing is drawn.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {

    /** The attributes of each config row, in this order. */
    public static final int[] KEYS = { EGL_BUFFER_SIZE, EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
            EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE, EGL_SAMPLES };

    /** The display's configs, all of them renderable by OpenGL ES 2; a test may give others. */
    public static volatile int[][] configs = {
            { 16, 5, 6, 5, 0, 16, 0, 0 },
            { 16, 5, 6, 5, 0, 24, 8, 0 },
            { 16, 5, 6, 5, 0, 24, 8, 2 },
            { 16, 5, 6, 5, 0, 24, 8, 4 },
            { 32, 8, 8, 8, 8, 24, 8, 0 },
            { 32, 8, 8, 8, 8, 24, 8, 4 },
    };

    /** Live contexts and window surfaces, swaps so far, and the config of the last context. */
    public static volatile int contexts, surfaces, swaps;
    public static volatile int[] contextConfig;

    private long handles = 0;

    private static boolean matches(final int[] config, final int[] attribs) {
        for (int i = 0; (attribs != null) && (i + 1 < attribs.length) && (attribs[i] != EGL_NONE); i += 2) {
            for (int k = 0; k < KEYS.length; ++k) {
                if ((KEYS[k] == attribs[i]) && (config[k] < attribs[i + 1])) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized boolean eglChooseConfig(EGLDisplay display, int[] attribs, EGLConfig[] out, int size, int[] num) {
        int n = 0;
        for (int i = 0; i < configs.length; ++i) {
            if (matches(configs[i], attribs)) {
                if (out != null && n < size) {
                    out[n] = new EGLConfigImpl(i);
                }
                ++n;
            }
        }
        num[0] = (out == null) ? n : Math.min(n, size);
        return true;
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        final int[] row = configs[(int) ((EGLConfigImpl) config).get()];
        for (int k = 0; k < KEYS.length; ++k) {
            if (KEYS[k] == attribute) {
                value[0] = row[k];
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attribs) {
        contextConfig = configs[(int) ((EGLConfigImpl) config).get()];
        ++contexts;
        return new EGLContextImpl(++handles);
    }

    @Override
    public synchronized boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        --contexts;
        return true;
    }

    @Override
    public synchronized EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs) {
        ++surfaces;
        return new EGLSurfaceImpl(++handles);
    }

    @Override
    public synchronized boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        --surfaces;
        return true;
    }

    @Override
    public synchronized boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ++swaps;
        return true;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        return new EGLDisplayImpl(1);
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        version[0] = 1;
        version[1] = 4;
        return true;
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        // Binds nothing. eglGetCurrentContext still gives EGL_NO_CONTEXT afterwards, unlike real
        // EGL, which returns the context made current.
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    @Override
    public int eglGetError() {
        // Always gives EGL_SUCCESS, whereas real EGL reports the last error on the calling thread.
        return EGL_SUCCESS;
    }

    // The app calls none of the rest.

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return false;
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attribs) {
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attribs) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] out, int size, int[] num) {
        return false;
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return EGL_NO_CONTEXT;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return EGL_NO_DISPLAY;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readdraw) {
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return false;
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return null;
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return false;
    }

    @Override
    public boolean eglReleaseThread() {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
