/*
 * Wraps the EGL steps for drawing with OpenGL ES 2 into a SurfaceHolder window. start opens the
 * default display and creates a context from the config EglConfigChooser picks, and createSurface
 * builds a window surface and makes it current. swap presents a frame, destroySurface detaches and
 * frees the surface, and finish frees the context and display. The EGL objects live in shared
 * fields, so start must run before createSurface, which throws while they are missing, and after
 * finish a new start is needed.
 */
package lib.sparkslwp.gl;

import android.opengl.EGL14;
import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

final class EglHelper {

	private EGL10 egl = null;
	private EGLConfig eglConfig = null;
	private EGLDisplay eglDisplay = null;
	private EGLSurface eglSurface = null;
	private EGLContext eglContext = null;

	private final SurfaceHolder surfaceHolder;

	EglHelper(final SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
	}

	public void start(final int maxSamplesRequest) {
		egl = (EGL10) EGLContext.getEGL();

		eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
			throw new IllegalStateException("eglGetDisplay failed");
		}

		final int[] version = new int[2];
		if (!egl.eglInitialize(eglDisplay, version)) {
			throw new IllegalStateException("eglInitialize failed");
		}

		eglConfig = EglConfigChooser.chooseConfig(egl, eglDisplay, maxSamplesRequest);

		final int[] contextAttributes = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		// EGL_NO_CONTEXT as the share context means no objects are shared with another context;
		// the attribute list asks for client version 2.
		eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
		if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
			eglContext = null;
			throw new IllegalStateException("mEglContext is missing");
		}

		eglSurface = null;
	}

	public boolean createSurface() {
		boolean createSurfaceResult = false;

		if (egl == null) {
			throw new IllegalStateException("egl not initialized");
		}

		if (eglDisplay == null) {
			throw new IllegalStateException("eglDisplay not initialized");
		}

		if (eglConfig == null) {
			throw new IllegalStateException("mEglConfig not initialized");
		}

		// Any previous surface is unbound and destroyed first, so calling createSurface twice does
		// not leave the old surface current.
		destroySurface();

		eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceHolder, null);

		// On failure false is returned and only the EGL_BAD_NATIVE_WINDOW case is logged;
		// eglGetError also resets the error state it reports.
		if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
			if (egl.eglGetError() == EGL10.EGL_BAD_NATIVE_WINDOW) {
				Log.e("EglHelper", "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
			}
		} else {
			createSurfaceResult = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
		}

		return createSurfaceResult;
	}

	public void destroySurface() {
		if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
			// The surface is unbound from the current context before it is destroyed.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			eglSurface = null;
		}
	}

	/**
	 * The result is EGL_SUCCESS exactly when the swap succeeded, and otherwise the error code EGL
	 * reports for it.
	 */
	public int swap() {
		if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
			return egl.eglGetError();
		} else {
			return EGL10.EGL_SUCCESS;
		}
	}

	/**
	 * Frees the context before terminating the display it belongs to. The surface field is left as
	 * it is; only destroySurface releases it.
	 */
	public void finish() {
		if (eglContext != null) {
			egl.eglDestroyContext(eglDisplay, eglContext);
			eglContext = null;
		}

		if (eglDisplay != null) {
			egl.eglTerminate(eglDisplay);
			eglDisplay = null;
		}
	}
}
