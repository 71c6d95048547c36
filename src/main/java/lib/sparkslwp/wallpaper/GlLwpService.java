/*
 * Live wallpaper service in which each engine owns a native GL renderer, created on the engine's
 * surface holder in onCreate. Visibility changes, touches and destruction are then forwarded to
 * that renderer, so onCreate must run before the other callbacks, which use it without a null
 * check.
 */
package lib.sparkslwp.wallpaper;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import lib.sparkslwp.gl.NativeGlRenderer;

/**
 * Application's core LWP service
 */
public final class GlLwpService extends WallpaperService {
    @Override
    public Engine onCreateEngine() {
        return new LwpEngine();
    }

    private final class LwpEngine extends Engine {
        private NativeGlRenderer renderer = null;

        @Override
        public void onCreate(final SurfaceHolder holder) {
            renderer = new NativeGlRenderer(GlLwpService.this, isPreview(), holder, 1);
            // Without this call the engine receives no onTouchEvent calls, and the renderer never
            // sees touches.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            renderer.stop();
        }

        @Override
        public void onVisibilityChanged(final boolean visible) {
            renderer.setActive(visible);
        }

        @Override
        public void onTouchEvent(final MotionEvent event) {
            renderer.handleTouch(event);
        }
    }
}
