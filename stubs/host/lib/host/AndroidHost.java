/*
 * Stand-in for the parts of the Android system that Robolectric leaves out: it attaches a
 * wallpaper engine as the wallpaper manager would, calls a surface's callbacks as the window
 * system would, installs the Play store's billing service and gives the device its motion
 * sensors.
 */
package lib.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {

    private AndroidHost() {
    }

    /** Creates the service's engine, attaches it as a home-screen wallpaper or a preview, and creates it. */
    public static WallpaperService.Engine attachEngine(final WallpaperService service, final boolean preview)
            throws ReflectiveOperationException {
        final WallpaperService.Engine engine = service.onCreateEngine();
        final Class<?> wrapperClass = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper");
        final Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        final Object unsafe = unsafeField.get(null);
        final Object wrapper = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, wrapperClass);
        ReflectionHelpers.setField(wrapper, "mIsPreview", preview);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", wrapper);
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /** The window system's part: the surface is created with the given size. */
    public static void surfaceCreated(final SurfaceHolder holder, final int width, final int height) {
        for (final SurfaceHolder.Callback callback : callbacks(holder)) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        }
    }

    public static void surfaceDestroyed(final SurfaceHolder holder) {
        for (final SurfaceHolder.Callback callback : callbacks(holder)) {
            callback.surfaceDestroyed(holder);
        }
    }

    private static Collection<SurfaceHolder.Callback> callbacks(final SurfaceHolder holder) {
        final Object callbacks = ReflectionHelpers.callInstanceMethod(holder, "getCallbacks");
        return (callbacks instanceof Collection)
                ? (Collection<SurfaceHolder.Callback>) callbacks
                : Arrays.asList((SurfaceHolder.Callback[]) callbacks);
    }

    /** Installs the Play store with the given billing service, as Billing looks it up and binds it. */
    public static void installPlayStore(final Context context, final IBinder billingService) {
        final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        final ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), billingService);
    }

    /** Gives the device an accelerometer and a gyroscope. */
    public static ShadowSensorManager addMotionSensors(final Context context) {
        final ShadowSensorManager sensors = Shadow.extract(context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        return sensors;
    }
}
