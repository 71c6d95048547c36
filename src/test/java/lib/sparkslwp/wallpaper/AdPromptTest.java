/*
 * Runs SettingsActivity with a 300 by 300 preview surface and checks when its ad thread shows the
 * support prompt. Each click on the touch checkbox raises the change count in Settings, and a poll
 * brings the count back to 0. The prompt appears only while the window is visible and the renderer
 * is not silent. tearDown drives the activity through pause, stop and destroy after each test.
 */
package lib.sparkslwp.wallpaper;

import static lib.sparkslwp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;

import lib.host.AndroidHost;
import lib.resources.AppRes;
import lib.sparkslwp.TestSupport;
import lib.sparkslwp.gl.GlPreviewView;
import lib.sparkslwp.gl.ShadowNativeGlRenderer;
import lib.sparkslwp.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdPromptTest {

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private CheckBox touch;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        final ViewGroup container = ReflectionHelpers.getField(activity, "container");
        final GlPreviewView preview = ReflectionHelpers.getField(activity, "glPreview");
        // Giving the preview a surface lets the settings list be built; it appears as the
        // container's second child.
        AndroidHost.surfaceCreated(preview.getHolder(), 300, 300);
        waitFor(() -> container.getChildAt(1) instanceof ScrollView);
        // Reaches the checkbox in the row at SettingsActivityTest.TOUCH_BOX; each click counts as
        // one settings change.
        touch = (CheckBox) ((ViewGroup) ((ViewGroup) ((ViewGroup) container.getChildAt(1)).getChildAt(0))
                .getChildAt(SettingsActivityTest.TOUCH_BOX)).getChildAt(1);
    }

    private void sixChanges() {
        for (int i = 0; i < 6; ++i) {
            touch.performClick();
        }
    }

    private static int changeCount() {
        return ReflectionHelpers.getStaticField(Settings.class, "changeCount");
    }

    private void waitForPoll() {
        // A poll shows up as changeCount returning to 0; up to 15 seconds are allowed for it.
        waitFor(15, () -> changeCount() == 0);
    }

    /**
     * Returns the latest dialog only while it is showing with the support title, and null
     * otherwise.
     */
    private AlertDialog prompt() {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && activity.getString(AppRes.StringRes.support_developer).equals(shadowOf(dialog).getTitle().toString())
                ? dialog : null;
    }

    @Test
    public void promptsAfterThirtySecondsOrTheSixthChangeWhileTheWindowShows() {
        open();
        final View window = activity.getWindow().getDecorView();
        // With the decor view hidden, six changes are polled away and no prompt appears.
        window.setVisibility(View.GONE);
        sixChanges();
        waitForPoll();
        assertNull(prompt());

        window.setVisibility(View.VISIBLE);
        final Thread thread = ReflectionHelpers.getField(activity, "adThread");
        // Backdating the last ad time by 31 seconds makes the thirty-second limit already passed.
        ReflectionHelpers.setField(thread, "lastAdTime", System.currentTimeMillis() - 31_000);
        // An open dialog registered with the activity is closed when the prompt shows.
        final Dialog colour = new Dialog(activity);
        colour.show();
        activity.getDialogs().add(colour);
        waitFor(15, () -> prompt() != null);
        assertEquals(activity.getString(AppRes.StringRes.sepport_dev_msg), shadowOf(prompt()).getMessage().toString());
        assertFalse(colour.isShowing());
        assertEquals(activity.getString(AppRes.StringRes.decline),
                prompt().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // A change made while the prompt is up is dropped on decline: changeCount goes back to 0
        // and lastAdTime is set to the current time.
        touch.performClick();
        prompt().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> prompt() == null);
        assertEquals(0, changeCount());
        assertTrue(System.currentTimeMillis() - (long) ReflectionHelpers.getField(thread, "lastAdTime") < 1000);

        // Six new changes bring the prompt back even though far less than 30 seconds have passed.
        sixChanges();
        waitFor(15, () -> prompt() != null);
    }

    @Test
    public void silentRendererMeansNoPrompt() throws Exception {
        // With the renderer silent, after 11 seconds all six changes are still counted and no
        // prompt has been shown.
        ShadowNativeGlRenderer.silent = true;
        open();
        sixChanges();
        Thread.sleep(11_000);
        assertEquals(6, changeCount());
        assertNull(prompt());
    }
}
