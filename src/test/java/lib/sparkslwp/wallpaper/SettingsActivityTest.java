/*
 * Robolectric checks of SettingsActivity, run with the preview's renderer shadow and, in some
 * tests, a wallpaper engine attached through AndroidHost. open builds and resumes the activity,
 * creates a 300x300 preview surface, and waits until the element list, a ScrollView, has appeared
 * as the container's second child. element, control and settingsButtons walk fixed child indices
 * of that layout, so any change to the layout's nesting or order must be matched here. The tests
 * cover how settings reach renderers and the saved state file, paid-element locking and the Pro
 * prompts, the colour picker, market or web links, and hiding the launcher entry. Settings keeps
 * static state such as renderers, elements and changeCount, which tests read or clear by
 * reflection.
 */
package lib.sparkslwp.wallpaper;

import static lib.sparkslwp.TestSupport.waitFor;
import static lib.sparkslwp.gl.ShadowNativeGlRenderer.COLOR;
import static lib.sparkslwp.gl.ShadowNativeGlRenderer.SHADOWS;
import static lib.sparkslwp.gl.ShadowNativeGlRenderer.TOUCH;
import static lib.sparkslwp.gl.ShadowNativeGlRenderer.VELOCITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import lib.colorpicker.widget.ColorButton;
import lib.colorpicker.widget.ColorPanel;
import lib.colorpicker.widget.ColorPickerDialog;
import lib.host.AndroidHost;
import lib.sparkslwp.AppResources.ResourceIds;
import lib.sparkslwp.TestSupport;
import lib.sparkslwp.gl.GlPreviewView;
import lib.sparkslwp.gl.NativeGlRenderer;
import lib.sparkslwp.gl.ShadowNativeGlRenderer;
import lib.sparkslwp.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    // Children of the elements view: a control, then a bar, per element; the first is a separator.
    static final int TOUCH_BOX = 1, VELOCITY_BAR = 3, BACKGROUND_COMBO = 5, COLOR_BUTTON = 9, SHADOWS_BOX = 15;

    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;
    private ViewGroup container;
    private ShadowNativeGlRenderer preview;
    /**
     * Set only by startWallpaper. tearDown destroys the engine so its render thread does not
     * outlive the test.
     */
    private WallpaperService.Engine engine;

    @Before
    public void setUp() {
        // Runs before each test so that Settings' static state from an earlier test does not leak
        // into the next one.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        if (engine != null) {
            engine.onDestroy();
        }
        // One test destroys the activity itself, so the controller is run down only when the
        // activity is still alive.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void open() {
        // setup takes the activity through create, start and resume, so the layout is built before
        // the private fields are read.
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        container = ReflectionHelpers.getField(activity, "container");
        final GlPreviewView view = ReflectionHelpers.getField(activity, "glPreview");
        // The preview view's renderer is read by reflection, and its shadow records what the
        // preview receives.
        preview = Shadow.extract(ReflectionHelpers.<NativeGlRenderer>getField(view, "renderer"));
        AndroidHost.surfaceCreated(view.getHolder(), 300, 300);
        // The element list is added to the container later, once the preview is running, so the
        // test polls for it before any control is looked up.
        waitFor(() -> container.getChildAt(1) instanceof ScrollView);
    }

    /**
     * Attaches a home-screen engine, makes it visible, creates a 400x800 surface and waits for its
     * native side to start. The returned shadow shows which values the wallpaper renderer
     * received.
     */
    private ShadowNativeGlRenderer startWallpaper() throws Exception {
        engine = AndroidHost.attachEngine(Robolectric.setupService(GlLwpService.class), false);
        final ShadowNativeGlRenderer wallpaper = Shadow.extract(ReflectionHelpers.getField(engine, "renderer"));
        engine.onVisibilityChanged(true);
        AndroidHost.surfaceCreated(engine.getSurfaceHolder(), 400, 800);
        waitFor(() -> wallpaper.started);
        return wallpaper;
    }

    private View element(final int index) {
        // The ScrollView's only child holds one view per entry of the element list, and index
        // selects one of them.
        return ((ViewGroup) ((ViewGroup) container.getChildAt(1)).getChildAt(0)).getChildAt(index);
    }

    /**
     * If the element's first child is itself a group, that inner group is the row; otherwise the
     * element is the row. The control is the row's second child, after the label. T is inferred at
     * the call site, so asking for the wrong type fails there with a ClassCastException.
     */
    private <T extends View> T control(final int index) {
        final View view = element(index);
        final ViewGroup row = (ViewGroup) (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof ViewGroup
                ? ((ViewGroup) view).getChildAt(0) : view);
        return (T) row.getChildAt(1);
    }

    private ViewGroup settingsButtons() {
        // The container's first child holds the preview and then a group whose first child holds
        // the buttons, in this order: the Pro slot, the rate group, more, and hide/show.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) container.getChildAt(0)).getChildAt(1)).getChildAt(0);
    }

    private static int changeCount() {
        return ReflectionHelpers.getStaticField(Settings.class, "changeCount");
    }

    /**
     * Registers a placeholder VIEW activity for the URI scheme. Under checkActivities, links with
     * that scheme can then start, and links with unregistered schemes fail.
     */
    private static void answer(final String scheme) {
        final ComponentName app = new ComponentName(scheme + ".app", scheme + ".app.View");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private String nextStartedAddress() {
        // Queued main-looper work runs first, so a start posted from a click has been recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    @Test
    public void showsPreviewButtonsAndOneControlPerElement() {
        open();
        final View glPreview = ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        assertTrue(glPreview instanceof GlPreviewView);
        // A touch at (150, 75) on the 300x300 preview flips to 1 − 75/300 = 0.75.
        glPreview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 75, 0));
        assertEquals(0.75f, preview.touches.get(0)[1], 1e-6f);
        final ViewGroup buttons = settingsButtons();
        assertEquals(View.VISIBLE, buttons.getChildAt(0).getVisibility());
        // With no wallpaper running, the first button slot is visible and carries PAID_TAG.
        assertEquals(Settings.PAID_TAG, buttons.getChildAt(0).getTag());
        assertEquals(activity.getString(ResourceIds.rate),
                ((TextView) ((ViewGroup) buttons.getChildAt(1)).getChildAt(1)).getText().toString());
        assertEquals(activity.getString(ResourceIds.more), ((Button) buttons.getChildAt(2)).getText().toString());
        assertEquals(activity.getString(ResourceIds.hide_app), ((Button) buttons.getChildAt(3)).getText().toString());

        // The element list has 17 children in all.
        assertEquals(17, ((ViewGroup) element(0).getParent()).getChildCount());
        final SeekBar velocity = control(VELOCITY_BAR);
        assertEquals(10, velocity.getMax());
        // The velocity bar runs from 0 to 10 and starts at 5. Its value reaches renderers as
        // progress − 5, so 5 gives 0.
        assertEquals(5, velocity.getProgress());
        assertEquals(ShadowNativeGlRenderer.TEXTURES.length, ((Spinner) control(BACKGROUND_COMBO)).getCount());
        assertEquals("Velocity", ((TextView) ((ViewGroup) element(VELOCITY_BAR)).getChildAt(0)).getText().toString());
    }

    @Test
    public void changesAreSavedAndReachRenderersPaidOnlyThePreview() throws Exception {
        open();
        final ShadowNativeGlRenderer wallpaper = startWallpaper();
        // open has already written the state file. Deleting it here lets the next change prove
        // that it saves the state again.
        final File state = new File(activity.getFilesDir(), "state");
        assertTrue(state.delete());

        ((CheckBox) control(TOUCH_BOX)).performClick();
        assertTrue(state.exists());
        assertEquals(0, (int) preview.values.get(TOUCH));
        assertEquals(0, (int) wallpaper.values.get(TOUCH));

        ((SeekBar) control(VELOCITY_BAR)).setProgress(2);
        // Progress 2 reaches the renderer as 2 − 5 = −3.
        assertEquals(-3, (int) wallpaper.values.get(VELOCITY));
        ((Spinner) control(BACKGROUND_COMBO)).setSelection(2);
        // The spinner's selection is applied asynchronously, so the test polls the preview before
        // checking the wallpaper.
        waitFor(() -> preview.values.get(ShadowNativeGlRenderer.BACKGROUND) == 2);
        assertEquals(2, (int) wallpaper.values.get(ShadowNativeGlRenderer.BACKGROUND));
        assertEquals(2, changeCount());

        ((CheckBox) control(SHADOWS_BOX)).performClick();
        // A paid element's change reaches the preview only; the wallpaper keeps 0.
        assertEquals(1, (int) preview.values.get(SHADOWS));
        assertEquals(0, (int) wallpaper.values.get(SHADOWS));

        // While Settings is locked, a click or a bar move is reverted in the view, and the earlier
        // values stay on the preview.
        Settings.setLocked(true);
        final CheckBox touch = control(TOUCH_BOX);
        touch.performClick();
        assertFalse(touch.isChecked());
        ((SeekBar) control(VELOCITY_BAR)).setProgress(9);
        assertEquals(2, ((SeekBar) control(VELOCITY_BAR)).getProgress());
        assertEquals(0, (int) preview.values.get(TOUCH));
        assertEquals(-3, (int) preview.values.get(VELOCITY));
        assertEquals(3, changeCount());
    }

    @Test
    public void colourPickerDragsHexAndOk() {
        open();
        ((ColorButton) element(COLOR_BUTTON)).performClick();
        final ColorPickerDialog dialog = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        // The activity tracks the dialogs it opens.
        assertTrue(activity.getDialogs().contains(dialog));
        final ColorPanel panel = ReflectionHelpers.getField(dialog, "colorPanel");
        final ColorButton chosen = ReflectionHelpers.getField(dialog, "previewView");
        final EditText hex = ReflectionHelpers.getField(dialog, "hexInput");
        // The panel is given a 330x300 size by hand, so the test's touch coordinates fall on its
        // areas.
        panel.layout(0, 0, 330, 300);

        final long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 50, 0));
        // Dragging near the top right of the panel gives full saturation and full value, with a
        // hue of about 30 degrees.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 290.5f, 9.5f, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 290.5f, 9.5f, 0));
        final float[] hsv = new float[3];
        Color.colorToHSV(chosen.getColor(), hsv);
        assertEquals(1, hsv[1], 0.01f);
        assertEquals(1, hsv[2], 0.01f);
        assertEquals(30, hsv[0], 1);

        // A touch at x = 300 near the bottom edge selects pure red.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 290.5f, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 290.5f, 0));
        assertEquals(0xFFFF0000, chosen.getColor());
        // The hex field shows six digits, without alpha.
        assertEquals("FF0000", hex.getText().toString());

        // Typing a valid hex string updates the chosen colour at once, with full alpha.
        hex.setText("00FF00");
        assertEquals(0xFF00FF00, chosen.getColor());
        hex.setText("XYZ");
        assertEquals("FF00", hex.getText().toString());

        // Clicking the chosen-colour preview confirms the choice: the preview renderer gets the
        // colour, and the element's button shows it.
        chosen.performClick();
        assertEquals(0xFF00FF00, (int) preview.values.get(COLOR));
        assertEquals(0xFF00FF00, ((ColorButton) element(COLOR_BUTTON)).getColor());
    }

    @Test
    public void savedSettingsReachARendererStartedLater() throws Exception {
        open();
        ((SeekBar) control(VELOCITY_BAR)).setProgress(9);
        // Destroying the activity stops the preview renderer and leaves no renderer registered in
        // Settings.
        controller.pause().stop().destroy();
        assertTrue(preview.stopped);
        assertTrue(((List<?>) ReflectionHelpers.getStaticField(Settings.class, "renderers")).isEmpty());
        // Clearing the static elements means the next renderer has to load its values from the
        // saved state file.
        ReflectionHelpers.setStaticField(Settings.class, "elements", null);

        // Progress 9 was saved and reaches the later wallpaper as 9 − 5 = 4.
        assertEquals(4, (int) startWallpaper().values.get(VELOCITY));
    }

    @Test
    public void hideAndShowToggleTheLauncherEntry() {
        open();
        final Button hide = (Button) settingsButtons().getChildAt(3);
        final ComponentName launcher = new ComponentName(activity, MainActivity.class);
        final PackageManager manager = activity.getPackageManager();

        hide.performClick();
        // Hiding disables MainActivity's launcher component. Showing restores the default state
        // rather than setting it to enabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, manager.getComponentEnabledSetting(launcher));
        assertEquals(activity.getString(ResourceIds.show_app), hide.getText().toString());
        hide.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, manager.getComponentEnabledSetting(launcher));
        assertEquals(activity.getString(ResourceIds.hide_app), hide.getText().toString());
    }

    @Test
    public void rateMoreAndProOpenTheMarketOrTheWebPage() throws Exception {
        open();
        // With checkActivities on, only links whose scheme has a registered activity can start. At
        // first only http and https are registered, so the web pages are used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        answer("http");
        answer("https");
        final ViewGroup rate = (ViewGroup) settingsButtons().getChildAt(1);
        rate.getChildAt(1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=lib.sparkslwp", nextStartedAddress());
        settingsButtons().getChildAt(2).performClick();
        assertEquals("http://play.google.com/store/search?q=pub:SampleStudio", nextStartedAddress());

        // Once the market scheme answers, rate and more switch to market URIs.
        answer("market");
        rate.getChildAt(1).performClick();
        assertEquals("market://details?id=lib.sparkslwp", nextStartedAddress());
        settingsButtons().getChildAt(2).performClick();
        assertEquals("market://search?q=pub:SampleStudio", nextStartedAddress());
        // openProListing is private and is called by reflection with a context whose package name
        // ends in _FREE. That suffix is replaced by _PRO, whereas the real package name in the
        // other tests gets _PRO appended.
        ReflectionHelpers.callStaticMethod(Settings.class, "openProListing",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, new ContextWrapper(activity) {
                    @Override
                    public String getPackageName() {
                        return "com.example.sparks_FREE";
                    }
                }));
        assertEquals("market://details?id=com.example.sparks_PRO", nextStartedAddress());
    }

    @Test
    public void paidElementsCarryTheBadgeAndAskToBuyPro() throws Exception {
        open();
        final ViewGroup paid = (ViewGroup) element(SHADOWS_BOX);
        // The paid element's second child carries the Pro badge as its background.
        assertEquals("ProBadgeDrawable", paid.getChildAt(1).getBackground().getClass().getSimpleName());

        ((CheckBox) control(SHADOWS_BOX)).performClick();
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(ResourceIds.paid_option_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=lib.sparkslwp_PRO", nextStartedAddress());
    }

    @Test
    public void withPaidElementsTheScreenOffersProAndReopensWithoutCrashing() throws Exception {
        // The wallpaper is started before the settings screen opens.
        startWallpaper();
        open();
        final ColorButton buy = (ColorButton) settingsButtons().getChildAt(0);
        assertEquals(activity.getString(ResourceIds.buy_pro), buy.getText());
        // In this case the first slot becomes a buy-Pro ColorButton, no view carries PAID_TAG, and
        // a dialog with the paid_man_title title is shown.
        assertNull(container.findViewWithTag(Settings.PAID_TAG));
        final AlertDialog paidDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(ResourceIds.paid_man_title), shadowOf(paidDialog).getTitle().toString());
        buy.performClick();
        assertEquals("market://details?id=lib.sparkslwp_PRO", nextStartedAddress());

        // After recreate, the new activity offers buy-Pro again. The latest alert dialog is still
        // the earlier one, so recreating shows no second dialog.
        controller.recreate();
        activity = controller.get();
        container = ReflectionHelpers.getField(activity, "container");
        assertEquals(activity.getString(ResourceIds.buy_pro), ((ColorButton) settingsButtons().getChildAt(0)).getText());
        assertSame(paidDialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
