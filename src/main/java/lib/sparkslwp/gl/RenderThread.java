package lib.sparkslwp.gl;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL11;

/**
 * Owns the EGL state of one surface and draws the renderer's frames on its own thread. Frames are
 * drawn while there is a surface, the renderer is resumed and rendering is enabled; a new size or
 * an MSAA request also wakes the thread.
 */
final class RenderThread extends Thread {

	private final EglHelper eglHelper;
	private final NativeGlRenderer renderer;

	private boolean hasSurface = false;
	private boolean surfaceReady = false;
	private boolean resumed = false;
	private boolean renderingEnabled = true;
	private boolean exit = false;
	private boolean sizeChanged = false;
	private int width = 0;
	private int height = 0;
	/**
	 * The sample count waiting to be applied, or -1 when no request waits.
	 */
	private int msaaRequest = -1;

	RenderThread(final SurfaceHolder surfaceHolder, final NativeGlRenderer renderer) {
		this.eglHelper = new EglHelper(surfaceHolder);
		this.renderer = renderer;
		start();
	}

	@Override
	public void run() {
		boolean eglStarted = false;
		boolean contextLost = false;
		int samples = 0;

		try {
			while (true) {
				final boolean newSize;
				final int w, h;
				boolean rebuild = contextLost;

				synchronized (this) {
					while (!exit && !(hasSurface && resumed && (renderingEnabled || sizeChanged || msaaRequest >= 0))) {
						if (!hasSurface && surfaceReady) {
							// The window is going away: its EGL surface is released before
							// onSurfaceDestroyed returns.
							eglHelper.destroySurface();
							surfaceReady = false;
							notifyAll();
						}
						wait();
					}

					if (exit) {
						return;
					}

					if (msaaRequest >= 0) {
						samples = msaaRequest;
						msaaRequest = -1;
						rebuild = true;
					}

					newSize = sizeChanged;
					sizeChanged = false;
					w = width;
					h = height;
				}

				final boolean restart = !eglStarted || rebuild;
				if (restart) {
					if (eglStarted) {
						eglHelper.destroySurface();
						eglHelper.finish();
					}

					eglHelper.start(samples);

					// A rebuilt context has lost every GL object, so the renderer loads them anew.
					if (eglStarted) {
						renderer.recreateContext();
					}

					eglStarted = true;
					contextLost = false;
				}

				synchronized (this) {
					if (restart || !surfaceReady) {
						surfaceReady = false;
						if (!eglHelper.createSurface()) {
							Log.e("RenderThread", "createSurface failed");
							// Waits for the host to hand over another surface or state.
							wait();
							continue;
						}

						surfaceReady = true;
					}
				}

				if (newSize) {
					renderer.setScreenSize(w, h);
				}

				renderer.render();
				contextLost = (eglHelper.swap() == EGL11.EGL_CONTEXT_LOST);
			}
		} catch (final InterruptedException ignored) {
		} finally {
			synchronized (this) {
				eglHelper.destroySurface();
				eglHelper.finish();
				surfaceReady = false;
				notifyAll();
			}
		}
	}

	public synchronized void onSurfaceCreated() {
		hasSurface = true;
		notifyAll();
	}

	public synchronized void onSurfaceChanged(final int width, final int height) {
		this.width = width;
		this.height = height;
		sizeChanged = true;
		notifyAll();
	}

	public synchronized void onSurfaceDestroyed() {
		hasSurface = false;
		notifyAll();

		while (surfaceReady && isAlive()) {
			try {
				wait();
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public synchronized void onResume() {
		resumed = true;
		notifyAll();
	}

	public synchronized void onPause() {
		resumed = false;
		notifyAll();
	}

	public synchronized void setRenderingEnabled(final boolean enabled) {
		renderingEnabled = enabled;
		notifyAll();
	}

	public synchronized void requestMsaa(final int samples) {
		msaaRequest = samples;
		notifyAll();
	}

	/**
	 * Ends the loop and waits until the thread has freed EGL.
	 */
	public void requestExit() {
		synchronized (this) {
			exit = true;
			notifyAll();
		}

		try {
			join();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
