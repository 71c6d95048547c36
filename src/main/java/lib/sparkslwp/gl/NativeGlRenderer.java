/*
 * Bridges an Android drawing surface to a native renderer loaded from the sparkslwp library.
 * Surface callbacks go to a RenderThread, touch and sensor input are normalized and handed to
 * native methods, and setActive pauses or resumes the native side, the render thread and the
 * sensors together. The private fn methods answer requests about settings elements, multisampling
 * and textures by calling Settings, the RenderThread and the asset manager. Input that may change
 * the picture, such as a touch or a parameter, turns rendering back on, and render turns it off
 * when nRender returns false.
 */
package lib.sparkslwp.gl;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;

import lib.sparkslwp.sensor.SensorTracker;
import lib.sparkslwp.settings.Settings;

public final class NativeGlRenderer implements SurfaceHolder.Callback {

	static {
		// Loaded when the class initializes, so the native methods below are bound before any
		// instance exists.
		System.loadLibrary("sparkslwp");
	}

	private final boolean preview;
	private final Context context;
	private final AssetManager mnAssetManager;
	private final float dpiScale;

	/**
	 * Each sensor reading is forwarded to the native side unchanged, on whatever thread
	 * SensorManager delivers it.
	 */
	private final SensorTracker sensorTracker = new SensorTracker()
	{
		@Override
		public void onAccelerometer(float x, float y, float z) {
			nAccelerometer(x, y, z);
		}

		@Override
		public void onGyroscope(float x, float y, float z) {
			nGyroscope(x, y, z);
		}
	};

	private RenderThread renderThread = null;
	private float scaleX = 0.0f;
	private float scaleY = 0.0f;
	private long mnApp = 0;

	public NativeGlRenderer(final Context context, boolean preview, final SurfaceHolder surfaceHolder, float dpiScale) {
		this.context = context;
		this.preview = preview;
		this.mnAssetManager = context.getAssets();
		// Sums horizontal and vertical dpi and scales the sum by a fixed factor and the caller's
		// dpiScale; for example, 320 and 320 dpi with dpiScale 1 give 640 × 0.0024529204 ≈ 1.57.
		this.dpiScale = (context.getResources().getDisplayMetrics().xdpi
				+ context.getResources().getDisplayMetrics().ydpi) * 0.0024529204f * dpiScale;

		// stop undoes this registration with removeRenderer.
		Settings.addRenderer(this);

		surfaceHolder.addCallback(this);

		renderThread = new RenderThread(surfaceHolder, this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		renderThread.onSurfaceCreated();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		renderThread.onSurfaceChanged(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		renderThread.onSurfaceDestroyed();
	}

	/**
	 * Activation resumes the native side before the render thread, then starts the sensors with
	 * the flags Settings holds at that moment. Deactivation pauses in the same order and stops the
	 * sensors.
	 */
	public void setActive(final boolean active) {
		if (active) {
			nResume();
			renderThread.onResume();

			sensorTracker.start(context, Settings.getFlagAccelerometer(), Settings.getFlagGyroscope());
		} else {
			nPause();
			renderThread.onPause();

			sensorTracker.stop();
		}
	}

	public void handleTouch(final MotionEvent event) {
		// Event kinds not listed keep ACTION_DOWN, so they are forwarded as a press.
		int action = MotionEvent.ACTION_DOWN;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_HOVER_ENTER:
			action = MotionEvent.ACTION_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_HOVER_MOVE:
			action = MotionEvent.ACTION_MOVE;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_HOVER_EXIT:
			action = MotionEvent.ACTION_UP;
			break;
		}

		// A move event carries every active pointer, so each one is sent; other actions concern
		// only the pointer at getActionIndex. Coordinates are scaled to 0..1 with y flipped: on a
		// 1080×1920 screen, x 540 gives 0.5 and y 480 gives 1 − 480/1920 = 0.75.
		if (action == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); ++i) {
				final float x = event.getX(i);
				nTouch(scaleX * x, 1.0f - scaleY * event.getY(i), event.getPressure(i), event.getPointerId(i),
						MotionEvent.ACTION_MOVE);
			}
		} else {
			final int index = event.getActionIndex();
			nTouch(scaleX * event.getX(index), 1.0f - scaleY * event.getY(index), event.getPressure(index),
					event.getPointerId(index), action);
		}

		// Any touch turns rendering back on in case nRender had stopped it.
		renderThread.setRenderingEnabled(true);
	}

	public void setParameters(int key, int value) {
		nParameter(key, value);
		renderThread.setRenderingEnabled(true);
	}

	/**
	 * The render thread is asked to exit and the renderer leaves Settings before nStop releases
	 * the native side.
	 */
	public void stop() {
		renderThread.requestExit();
		Settings.removeRenderer(this);
		nStop();
	}

	public boolean isPreview() {
		return preview;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Stores reciprocals for handleTouch, so width and height must be nonzero; a zero makes the
	 * scale infinite.
	 */
	void setScreenSize(final int width, final int height) {
		scaleX = 1.0f / width;
		scaleY = 1.0f / height;
		nSetScreenSize(width, height, dpiScale);
	}

	/**
	 * After a false result rendering stays off until handleTouch or setParameters turns it on
	 * again.
	 */
	void render() {
		if (!nRender()) {
			renderThread.setRenderingEnabled(false);
		}
	}

	void recreateContext() {
		nContextRecreated();
	}

	private static void fnSetUiElementsCount(int count) {
		Settings.setElementCount(count);
	}

	private static void fnSetLockSettings(boolean locked) {
		Settings.setLocked(locked);
	}

	private void fnAddUiElement(int type, String[] labels, int id, int value, int min, int max, boolean isPaid) {
		Settings.addElement(type, labels, id, value, min, max, isPaid, context, preview);
	}

	/**
	 * Encodes the settings elements with the highest sample count EglConfigChooser has met so far,
	 * so the result depends on a config having been chosen before.
	 */
	private int[] fnConfigure(int flags) {
		return Settings.encodeElements(flags, preview, EglConfigChooser.getMaxSamples());
	}

	private void fnRequestMsaa(int samples) {
		renderThread.requestMsaa(samples);
	}

	/**
	 * Decodes bg/assetName into ARGB_8888 and returns its pixels row by row, writing the width and
	 * height into sizeXY[0] and sizeXY[1], so sizeXY needs at least two slots. On an IOException,
	 * null is returned and sizeXY is left unchanged.
	 */
	private int[] fnRequestTexture(String assetName, int[] sizeXY) {
		int[] pixels = null;

		try (InputStream asset = context.getAssets().open("bg/" + assetName)) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inDither = true;
			// inScaled false keeps the asset's own pixel size instead of scaling it to the screen
			// density.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPreferQualityOverSpeed = true;
			final Bitmap texture = BitmapFactory.decodeStream(asset, null, options);

			final int width = texture.getWidth();
			final int height = texture.getHeight();

			pixels = new int[width * height];

			texture.getPixels(pixels, 0, width, 0, 0, width, height);
			// The pixels are already copied out, so the bitmap can be recycled before returning.
			texture.recycle();

			sizeXY[0] = width;
			sizeXY[1] = height;
		} catch (IOException e) {
			e.printStackTrace();
			pixels = null;
		}

		return pixels;
	}

	/**
	 * Counts the entries directly under the bg asset folder, or returns 0 if listing fails.
	 */
	private int fnGetTexturesCount() {
		try {
			return context.getAssets().list("bg").length;
		} catch (IOException e) {
			e.printStackTrace();
			return 0;
		}
	}

	private native void nPause();

	private native void nResume();

	private native void nStop();

	private native void nSetScreenSize(int width, int height, float dpi);

	private native boolean nRender();

	private native void nTouch(float x, float y, float pressure, int pointerId, int action);

	private native void nGyroscope(float x, float y, float z);

	private native void nAccelerometer(float x, float y, float z);

	private native void nKey(int key, int action);

	private native void nParameter(int id, int value);

	private native void nContextRecreated();
}
