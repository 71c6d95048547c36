package lib.sparkslwp.gl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * Live preview of the wallpaper on the settings screen: a SurfaceView drawn by its own preview
 * renderer.
 */
public final class GlPreviewView extends SurfaceView {

	private final NativeGlRenderer renderer;

	public GlPreviewView(final Context context) {
		super(context);
		renderer = new NativeGlRenderer(context, true, getHolder(), 1);
	}

	public void setActive(final boolean active) {
		renderer.setActive(active);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		renderer.handleTouch(event);
		return true;
	}

	/**
	 * The renderer stops with the view's window, so Settings no longer sends it values.
	 */
	@Override
	protected void onDetachedFromWindow() {
		renderer.stop();
		super.onDetachedFromWindow();
	}
}
