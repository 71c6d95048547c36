/*
 * Tests the static logic in Settings: packing element values into an int array, the sensor flags
 * set while packing, and when the support prompt is allowed and due. Each test starts from
 * TestSupport.reset, where promptShown is false and changeCount is 0.
 */
package lib.sparkslwp.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import lib.sparkslwp.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @Test
    public void encodeElementsDecodesFlagsAndPacksValuesWithAndWithoutPaid() {
        // With no elements, encodeElements returns null.
        assertNull(Settings.encodeElements(0, true, 0));

        Settings.setElementCount(3);
        Settings.addElement(1, new String[] { "Touch" }, 10, 1, 0, 1, false, null, false);
        Settings.addElement(1, new String[] { "Shadows" }, 11, 1, 0, 1, true, null, false);
        Settings.addElement(2, new String[] { "Velocity" }, 12, -2, -5, 5, false, null, false);

        // With true as the second argument, all three id,value pairs follow a header of 4, 1.
        // Input 5 leaves the accelerometer flag off and the gyroscope flag on, and prompts stay
        // blocked even with promptShown set.
        assertArrayEquals(new int[] { 4, 1, 10, 1, 11, 1, 12, -2 }, Settings.encodeElements(5, true, 4));
        assertFalse(Settings.getFlagAccelerometer());
        assertTrue(Settings.getFlagGyroscope());
        ReflectionHelpers.setStaticField(Settings.class, "promptShown", true);
        assertFalse(Settings.isPromptAllowed());

        // With false, the element added with true as its seventh argument (id 11) is left out and
        // the header is 0, 0. Input 2 flips both sensor flags, and prompts are allowed again.
        assertArrayEquals(new int[] { 0, 0, 10, 1, 12, -2 }, Settings.encodeElements(2, false, 0));
        assertTrue(Settings.getFlagAccelerometer());
        assertFalse(Settings.getFlagGyroscope());
        assertTrue(Settings.isPromptAllowed());
    }

    @Test
    public void promptOnCriticalChangeOrAfterTheSixthChange() {
        // A critical change prompts at once; a plain change does not.
        assertFalse(Settings.shouldShowPrompt(false));
        assertTrue(Settings.shouldShowPrompt(true));

        ReflectionHelpers.setStaticField(Settings.class, "changeCount", 5);
        assertFalse(Settings.shouldShowPrompt(false));
        // At a count of 6 the call returns true, and the very next call returns false, so showing
        // the prompt starts the count over.
        ReflectionHelpers.setStaticField(Settings.class, "changeCount", 6);
        assertTrue(Settings.shouldShowPrompt(false));
        assertFalse(Settings.shouldShowPrompt(false));
    }

    @Test
    public void promptsWaitUntilThePaidDialogOrTheFreeLayoutHasShown() {
        // Prompts are blocked until promptShown is set.
        assertFalse(Settings.isPromptAllowed());
        ReflectionHelpers.setStaticField(Settings.class, "promptShown", true);
        assertTrue(Settings.isPromptAllowed());
    }
}
