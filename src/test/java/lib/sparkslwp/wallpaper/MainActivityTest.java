/*
 * Robolectric checks of MainActivity's launch choice. If an activity answers the
 * change-live-wallpaper action, MainActivity starts that screen with GlLwpService as the component
 * extra and finishes. Otherwise, if the live wallpaper chooser answers, it starts the chooser and
 * finishes. If neither answers, it shows the how_to text and stays open. answer registers an
 * activity for an action, and launch turns on Robolectric's activity check, so a start whose
 * intent no activity resolves is not recorded as succeeding.
 */
package lib.sparkslwp.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import lib.sparkslwp.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Registers a placeholder activity in the live picker package that resolves the action with
     * the default category, which implicit starts require.
     */
    private static void answer(final String action) {
        final ComponentName screen = new ComponentName("com.android.wallpaper.livepicker", action);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(screen);
        final IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    private static Activity launch() {
        // With checkActivities on, Robolectric throws when startActivity finds no resolving
        // activity, so the activity has to test what answers before starting it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensThisWallpapersChangeScreenAndFinishes() {
        answer(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        final Activity activity = launch();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, started.getAction());
        // The extra names this app's wallpaper service, so the change screen opens on this
        // wallpaper.
        assertEquals(new ComponentName(activity, GlLwpService.class),
                started.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fallsBackToTheChooser() {
        answer(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        final Activity activity = launch();

        assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsHowToAndStaysWhenNeitherScreenAnswers() {
        // Nothing is registered, so both screens are missing.
        final Activity activity = launch();

        final TextView text = (TextView) shadowOf(activity).getContentView();
        assertEquals(activity.getString(AppResources.ResourceIds.how_to), text.getText().toString());
        // The activity stays open so the how-to text remains visible.
        assertFalse(activity.isFinishing());
    }
}
