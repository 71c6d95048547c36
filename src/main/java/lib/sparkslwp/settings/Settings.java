/*
 * Holds the wallpaper's settings as one static registry shared by the renderers and the settings
 * screens. Callers first set an element count, then add that many elements. When the last one
 * arrives, the set is saved to a private "state" file and each registered activity gets a rebuilt
 * controls view on its UI thread. Control listeners write new values into the elements and route
 * them through onElementChanged, which saves, counts the change and pushes the value to the
 * renderers. encodeElements packs values and flags into an int array. Separate helpers build the
 * purchase, rating, store and launcher-visibility controls and decide when purchase prompts may
 * appear.
 */
package lib.sparkslwp.settings;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import lib.colorpicker.DisplayUtil;
import lib.colorpicker.widget.ColorButton;
import lib.colorpicker.widget.ColorPickerDialog;
import lib.sparkslwp.AppResources.ResourceIds;
import lib.sparkslwp.gl.NativeGlRenderer;
import lib.sparkslwp.wallpaper.MainActivity;
import lib.sparkslwp.wallpaper.SettingsActivity;

public final class Settings {

    /**
     * Identity marker set as the tag of the remove-ads button; only the object reference matters,
     * it carries no data.
     */
    public static final Object PAID_TAG = new Object();

    private static final FrameLayout.LayoutParams FILL_PARAMS = new FrameLayout.LayoutParams( // fully-filling layout params
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    private static final FrameLayout.LayoutParams MATCH_WIDTH_PARAMS = new FrameLayout.LayoutParams( // width-matching layout params
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private static final FrameLayout.LayoutParams WRAP_PARAMS = new FrameLayout.LayoutParams( // non-filling layout params
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Every renderer here receives changed values in onElementChanged; adding one also reloads the
     * saved state.
     */
    private static final ArrayList<NativeGlRenderer> renderers = new ArrayList<NativeGlRenderer>(10); // Application renderers
    /**
     * Activities listed here get a freshly built elements view each time a full element set has
     * been added.
     */
    private static final ArrayList<SettingsActivity> activities = new ArrayList<SettingsActivity>(10); // Activities with settings views
    /**
     * Current elements, filled in order by addElement at elementIndex. Null means there are no
     * elements: encodeElements then returns null and the elements view is empty.
     */
    private static UiElement[] elements = null; // Settings elements
    private static int elementIndex = 0; // Element initialization index

    /**
     * Set once the user has seen the purchase prompt path, either by closing or accepting a paid
     * dialog or by opening settings with no paid elements; read by isPromptAllowed.
     */
    private static boolean promptShown = false; // Promotion dialog flag
    /**
     * True until the first elements view is built, so the paid-features dialog from
     * createSettingsView appears only before that.
     */
    private static boolean showPaidTitle = true; // Flag to show warning about paid features
    private static boolean hasPaidElements = false; // Paid elements flag

    private static boolean flagSilent = false; // Flag to disable promotion dialog
    private static boolean flagAccelerometer = false; // Accelerometer flag
    private static boolean flagGyroscope = false; // Gyroscope flag

    private static boolean locked = false; // Locked flag: disallows changing settings
    /**
     * Counts user changes flagged as critical; shouldShowPrompt compares it against 5 and resets
     * it.
     */
    private static int changeCount = 0; // Change counter used to prompt for purchase

    private Settings() {
    }

    /**
     * Each registration reloads the state file, so a readable saved set replaces the elements
     * currently held.
     */
    public static void addRenderer(NativeGlRenderer renderer) {
        renderers.add(renderer);
        loadState(renderer.getContext()); // restore saved elements
    }

    public static void removeRenderer(NativeGlRenderer renderer) {
        renderers.remove(renderer); // remove a renderer
    }

    public static void addActivity(SettingsActivity activity) {
        activities.add(activity); // add a settings activity
    }

    public static void removeActivity(SettingsActivity activity) {
        activities.remove(activity); // remove a settings activity
    }

    public static boolean getFlagAccelerometer() {
        return flagAccelerometer; // Check accelerometer flag
    }

    public static boolean getFlagGyroscope() {
        return flagGyroscope; // Check gyroscope flag
    }

    public static void setLocked(boolean locked) {
        Settings.locked = locked; // Set locked flag
    }

    /**
     * Must be called before any addElement. A count of 0 stores null rather than an empty array,
     * and the index restarts so the next add fills slot 0.
     */
    public static void setElementCount(int count) {
        elements = (count == 0 ? null : new UiElement[count]); // Set settings element count
        elementIndex = 0; // Reset element index
    }

    /**
     * Stores one element at the next slot, mapping type codes 1 to 4 to CheckBox, SeekBar,
     * ComboBox and ColorPicker; any other code becomes a Separator. Only the call that fills the
     * last slot triggers the paid-flag update, the optional save and the view rebuilds. More calls
     * than the count set in setElementCount would index past the array.
     */
    public static void addElement(int type, String[] labels, int id, int value, int min, int max, boolean isPaid, Context context, boolean updateView) {
        final UiElement.UiType uiType; // UI element type
        switch (type) {
            case 1:
                uiType = UiElement.UiType.CheckBox;
                break;
            case 2:
                uiType = UiElement.UiType.SeekBar;
                break;
            case 3:
                uiType = UiElement.UiType.ComboBox;
                break;
            case 4:
                uiType = UiElement.UiType.ColorPicker;
                break;
            default:
                uiType = UiElement.UiType.Separator;
                break;
        }

        // Precondition: setElementCount was called with a non-zero count.
        assert elements != null;
        elements[elementIndex] = new UiElement(uiType, labels, id, value, min, max, isPaid); // UI element
        if (++elementIndex == elements.length) {
            updatePaidFlag(); // Update paid elements flag
            // updateView only decides whether the completed set is written to disk; the activities
            // below are rebuilt either way.
            if (updateView) {
                saveState(context); // save elements
            }
            for (final SettingsActivity activity : activities) {
                activity.runOnUiThread(new Runnable() {
                    @Override // each activity must update on UI thread
                    public void run() {
                        // A separate view tree is built for each activity, since one view cannot
                        // be attached to two windows.
                        activity.update(createElementsView(activity)); // update activities
                    }
                });
            }
        }
    }

    /**
     * Decodes the three flag bits, then packs the elements as [maxSamples, includePaid ? 1 : 0,
     * id0, val0, id1, val1, ...]. With 3 elements, one of them paid, and includePaid false, the
     * result has 2 + 2*2 = 6 ints. The flags are updated even when null is returned.
     */
    public static int[] encodeElements(int flags, boolean includePaid, int maxSamples) {
        // Bit 0 is silent, bit 1 is the accelerometer, and bit 2 is the gyroscope. For example,
        // flags = 5 sets silent and the gyroscope.
        flagSilent = ((flags & 1) != 0); // Silent flag
        flagAccelerometer = ((flags & (1 << 1)) != 0); // Accelerometer flag
        flagGyroscope = ((flags & (1 << 2)) != 0); // Gyroscope flag

        if (elements == null) {
            return null; // returns null if no elements
        }

        int num = 0; // number of elements to copy
        if (includePaid) {
            num = elements.length; // copy all elements
        } else {
            for (final UiElement element : elements) {
                if (!element.mIsPaid) {
                    ++num;
                }
            }
        }

        final int[] current = new int[2 + num * 2]; // serialized data
        current[0] = maxSamples; // Highest EGL sample count
        current[1] = (includePaid ? 1 : 0); // Flag for paid elements
        if (includePaid) {
            for (int i = 0; i < num; ++i) {
                current[2 + i * 2] = elements[i].mId; // serialize all elements
                current[2 + i * 2 + 1] = elements[i].mVal;
            }
        } else {
            // i walks every element while j counts only the free ones written, so the loop ends
            // once num free elements have been packed, without reading past them.
            for (int i = 0, j = 0; j < num; ++i) {
                if (!elements[i].mIsPaid) {
                    current[2 + j * 2] = elements[i].mId; // serialize free elements
                    current[2 + j * 2 + 1] = elements[i].mVal;
                    ++j;
                }
            }
        }
        return current; // returned encoded data
    }

    /**
     * Returns true, and clears the counter, either on a critical change or once more than five
     * counted changes have built up. With changeCount at 6, the next check returns true; at 5 it
     * returns false unless criticalChange is set.
     */
    public static boolean shouldShowPrompt(boolean criticalChange) {
        if (changeCount > 5 || criticalChange) {
            changeCount = 0; // Reset change counter
            return true; // Return true if it's time to prompt for purchase
        }
        return false;
    }

    public static void resetChangeCount() {
        changeCount = 0; // Reset change count
    }

    /**
     * Prompts need both the silent bit to be clear (set from encodeElements flags) and promptShown
     * to have been set earlier.
     */
    public static boolean isPromptAllowed() {
        return !flagSilent && promptShown;
    }

    /**
     * Builds the fixed part of the settings screen, stacked bottom-aligned inside a scroll view.
     * With paid elements present it adds a buy button and may raise the paid-features dialog.
     * Otherwise it marks the prompt as shown and adds a remove-ads button when the activity
     * reports a billing key. The rate row, more button and hide/show launcher button are added in
     * all cases.
     */
    public static View createSettingsView(final SettingsActivity activity) /* creates settings controls */ {
        final LinearLayout vertical = new LinearLayout(activity); // main vertical layout
        vertical.setOrientation(LinearLayout.VERTICAL);
        vertical.setGravity(Gravity.BOTTOM);

        if (hasPaidElements) { // accommodate paid elements
            final ColorButton buyButton = new ColorButton(activity);
            buyButton.setText(ResourceIds.buy_pro); // Create buy button
            buyButton.setColor(0xFFFFB932); // Set gold color
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openProListing(activity); // Buy button starts 'PRO' purchase
                }
            });
            vertical.addView(buyButton); // Add button view

            if (showPaidTitle) { // Show dialog about paid features
                showPaidDialog(ResourceIds.paid_man_title, activity); // 'Paid features' dialog
            }
        } else {
            // With no paid elements there is no dialog to wait for, so prompts become allowed
            // straight away.
            promptShown = true; // Promotion prompt was shown
            if (activity.hasBillingKey()) { // 'Remove Ads' button shown only if it's possible
                final ColorButton adButton = new ColorButton(activity);
                adButton.setText(ResourceIds.remove_ads); // Create 'no ads' button
                adButton.setColor(0xFFFFB932); // Set gold color
                adButton.setTag(PAID_TAG);
                adButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.purchaseNoAds(); // Buy button starts 'NoAds' purchase
                    }
                });
                vertical.addView(adButton); // Add button view
            }
        }

        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(1); // Create rating bar
        ratingBar.setStepSize(1);
        ratingBar.setRating(1);
        // The listener is attached after setRating(1), so setting the initial value does not open
        // the page; any later change by the user does.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                openRatingPage(activity); // open ratings page when rated
            }
        });

        final TextView textView = new TextView(activity);
        textView.setText(ResourceIds.rate); // Create rating text
        textView.setTextColor(0xFF3F73DB);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
        textView.setLinksClickable(true);
        final float density = activity.getResources().getDisplayMetrics().density;
        // Scales 10 dp by display density so the rating text keeps the same physical gap on any
        // screen.
        textView.setPadding(0, 0, (int) (10 * density), 0);
        textView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openRatingPage(activity); // open ratings page when rated
            }
        });

        final LinearLayout rateLayout = new LinearLayout(activity);
        rateLayout.setOrientation(LinearLayout.HORIZONTAL); // Rating layout
        rateLayout.setGravity(Gravity.CENTER);
        rateLayout.addView(ratingBar); // Add rating bar
        rateLayout.addView(textView); // Add rating text

        vertical.addView(rateLayout, MATCH_WIDTH_PARAMS); // Add layout to vertical one

        final Button moreButton = new Button(activity);
        moreButton.setText(ResourceIds.more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openDeveloperPage(activity); // open developer's page
            }
        });
        vertical.addView(moreButton, MATCH_WIDTH_PARAMS); // Add more button

        vertical.addView(createHideButton(activity)); // add hide button

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(vertical); // Add vertical layout to scroll view
        return scrollView;
    }

    /**
     * Builds one control per element inside a scroll view. Each listener edits the shared element
     * object directly, so all views built from the same array see the same values. While locked,
     * controls either ignore input or snap back to the stored value. Every element is followed by
     * a grey separator, and paid elements are wrapped with a PRO badge overlay.
     */
    private static View createElementsView(final SettingsActivity activity) {
        final LinearLayout vertical = new LinearLayout(activity); // main vertical layout
        final int padding = (int) DisplayUtil.dpToPx(10);

        vertical.setOrientation(LinearLayout.VERTICAL);
        if (elements == null) {
            return vertical;
        }

        // A hardware layer lets the whole list, including the badge overlays, be composited as one
        // texture while scrolling.
        vertical.setLayerType(View.LAYER_TYPE_HARDWARE, null); // render into a hardware layer

        for (final UiElement element : elements) {
            String label = null; // UI elements label
            // An element with no labels gets a null label; the ComboBox case reads labels[0]
            // directly and needs at least one.
            if (element.labels.length != 0) {
                label = getLocalizedString(element.labels[0], activity);
            }

            switch (element.type) {
                case Button: {
                    final Button button = new Button(activity);
                    button.setText(label);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (locked) {
                                return; // Locked controls are disabled
                            }
                            onElementChanged(element, true, activity);
                        }
                    });
                    vertical.addView(button, MATCH_WIDTH_PARAMS);
                }
                break;
                case CheckBox: {
                    final TextView textView = new TextView(activity);
                    textView.setPadding(padding, 0, padding, 0);
                    textView.setText(label);
                    textView.setTextColor(0xFFFFFFFF);

                    final CheckBox checkBox = new CheckBox(activity);
                    checkBox.setChecked(element.mVal == 1);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // Reverting with setChecked re-enters this listener, but the new value
                            // then equals mVal, so the early return stops a loop.
                            final int newVal = (compoundButton.isChecked() ? 1 : 0);
                            if (element.mVal == newVal) {
                                return;
                            }

                            if (locked) {
                                compoundButton.setChecked(element.mVal != 0); // Locked controls are disabled
                            } else {
                                element.mVal = newVal; // Set value of button
                                onElementChanged(element, true, activity);
                            }
                        }
                    });

                    final LinearLayout column = new LinearLayout(activity);
                    column.setOrientation(LinearLayout.VERTICAL);
                    column.setGravity(Gravity.CENTER_VERTICAL);
                    column.addView(textView, WRAP_PARAMS);
                    column.addView(checkBox);

                    vertical.addView(column); // Add layout to vertical one
                }
                break;
                case SeekBar: {
                    final TextView textView = new TextView(activity);
                    textView.setPadding(padding, 0, padding, 0);
                    textView.setText(label);
                    textView.setTextColor(0xFFFFFFFF);

                    final SeekBar seekBar = new SeekBar(activity);
                    // The bar runs from 0 to max minus min and is offset back on reading. With min
                    // 10 and max 50 the bar spans 0 to 40, and progress 15 stores the value 25.
                    seekBar.setMax(element.maxValue - element.minValue);
                    seekBar.setProgress(element.mVal - element.minValue);
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                            final int newVal = seekBar.getProgress() + element.minValue;
                            if (element.mVal == newVal) {
                                return;
                            }

                            if (locked) {
                                seekBar.setProgress(element.mVal - element.minValue); // Locked controls are disabled
                            } else {
                                element.mVal = newVal; // Set value of SeekBar
                                // Changes while dragging are sent as non-critical, so a whole drag
                                // adds to the change count only once, when the touch ends below.
                                onElementChanged(element, false, activity);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            // On release while locked the bar snaps back; otherwise the final
                            // value is resent as critical, saved again and counted.
                            if (locked) {
                                seekBar.setProgress(element.mVal - element.minValue); // Locked controls are disabled
                            } else {
                                onElementChanged(element, true, activity);
                            }
                        }
                    });

                    final LinearLayout column = new LinearLayout(activity);
                    column.setOrientation(LinearLayout.VERTICAL);
                    column.setGravity(Gravity.CENTER_VERTICAL);
                    column.addView(textView, WRAP_PARAMS);
                    column.addView(seekBar, MATCH_WIDTH_PARAMS);

                    vertical.addView(column); // Add layout to vertical one
                }
                break;
                case ComboBox: {
                    final TextView textView = new TextView(activity);
                    textView.setPadding(padding, 0, padding, 0);
                    textView.setText(label + ": ");
                    textView.setTextColor(0xFFFFFFFF);

                    final Spinner spinner = new Spinner(activity);
                    spinner.setPadding(padding, 0, padding, 0);
                    // labels[0] is the spinner title and the rest are the choices, so a ComboBox
                    // with labels {title, a, b} shows two items and stores the chosen index 0 or 1
                    // in mVal.
                    final String[] items = new String[element.labels.length - 1]; // Items of Spinner
                    for (int i = 0, len = items.length; i < len; ++i) {
                        items[i] = getLocalizedString(element.labels[i + 1], activity); // Get labels
                    }
                    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items)); // Set adapter
                    spinner.setSelection(element.mVal); // Set active item
                    spinner.setPrompt(getLocalizedString(element.labels[0], activity)); // Set Spinner prompt
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                            // Spinner fires this for the initial setSelection too; matching mVal
                            // makes that call a no-op.
                            if (element.mVal == i) {
                                return; // Exit if value wasn't changed
                            }

                            if (locked) {
                                spinner.setSelection(element.mVal); // Locked controls are disabled
                            } else {
                                element.mVal = i; // Set new value
                                onElementChanged(element, true, activity);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                    final LinearLayout column = new LinearLayout(activity); // Spinner with list
                    column.setOrientation(LinearLayout.VERTICAL);
                    column.setGravity(Gravity.CENTER_VERTICAL);
                    column.addView(textView, WRAP_PARAMS);
                    column.addView(spinner, MATCH_WIDTH_PARAMS);

                    vertical.addView(column);
                }
                break;
                case ColorPicker: {
                    final ColorButton button = new ColorButton(activity); // Color picker button
                    button.setText(label);
                    button.setColor(element.mVal);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (locked) {
                                return; // Locked controls are disabled
                            }

                            final ColorPickerDialog dialog = new ColorPickerDialog(activity, element.mVal,
                                    new ColorPickerDialog.OnColorSelectedListener() {
                                        @Override
                                        public void onColorSelected(int color) {
                                            // The lock is checked again here because it may change
                                            // while the picker dialog is open.
                                            if (!locked) {
                                                element.mVal = color; // Set new color value
                                                button.setColor(color);
                                                onElementChanged(element, true, activity);
                                            }
                                        }
                                    });
                            // The dialog is recorded in the activity's dialog list as well as
                            // shown.
                            activity.getDialogs().add(dialog);
                            dialog.show();
                        }
                    });
                    vertical.addView(button, MATCH_WIDTH_PARAMS);
                }
                break;
                default:
                    break;
            }

            // The control just added is the last child. It is moved into a frame with a full-size
            // overlay layer on top whose background is the PRO ribbon, so the badge draws over the
            // control's top-right corner.
            if (element.mIsPaid) {
                final FrameLayout paidFrame = new FrameLayout(activity); // Layout for view and PRO label
                final FrameLayout badgeLayer = new FrameLayout(activity); // Layout for PRO label

                final View view = vertical.getChildAt(vertical.getChildCount() - 1);
                vertical.removeView(view); // Remove view
                paidFrame.addView(view, MATCH_WIDTH_PARAMS); // Add view first
                paidFrame.addView(badgeLayer, FILL_PARAMS); // Add PRO badge second
                setViewBackground(badgeLayer, new ProBadgeDrawable()); // Set background to view
                vertical.addView(paidFrame); // Add layout for view and PRO label
            }

            final FrameLayout separator = new FrameLayout(activity);
            // Separator elements produce only this bar, made ten times taller: 20 dp against the 2
            // dp line that follows other controls.
            if (element.type == UiElement.UiType.Separator) {
                separator.setMinimumHeight(padding * 2);
            } else {
                separator.setMinimumHeight(padding / 5);
            }
            separator.setBackgroundColor(0xFF808080); // Add separator with padding
            vertical.addView(separator, FILL_PARAMS);
        }

        final ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(vertical); // Add vertical layout to scroll view
        showPaidTitle = false; // Don't show 'Paid settings' alert once more
        return scrollView;
    }

    /**
     * Reads the element array from the private "state" file. Any failure, including a missing
     * file, is swallowed and leaves the current elements unchanged. Only non-transient fields are
     * stored: id, value and paid flag. Type, labels and range are not restored.
     */
    private static void loadState(Context context) {
        try (FileInputStream file = new FileInputStream(new File(context.getFilesDir() + "/state"))) {
            ObjectInput stream = new ObjectInputStream(file);
            try {
                elements = (UiElement[]) stream.readObject(); // Load elements from private file
                updatePaidFlag(); // Update paid elements flag
            } finally {
                stream.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Overwrites the "state" file with the current element array; write errors are swallowed, so
     * the file may be left stale.
     */
    private static void saveState(Context context) {
        try {
            ObjectOutput stream = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir() + "/state")));
            try {
                stream.writeObject(elements); // Save elements to private file
            } finally {
                stream.close();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * With no renderers registered the change is neither saved nor sent, though the element
     * already holds the new value.
     */
    private static void onElementChanged(UiElement element, boolean criticalChange, SettingsActivity activity) {
        if (renderers.isEmpty()) {
            return; // No active renderers
        }

        saveState(activity); // Save new parameter
        if (criticalChange) {
            ++changeCount; // Increase change count to prompt for ads deletion
            if (element.mIsPaid) { // Shows 'Paid feature' alert
                showPaidDialog(ResourceIds.paid_option_title, activity);
            }
        }

        for (final NativeGlRenderer renderer : renderers) // Set new value of parameter
        {
            // Paid element values are applied only to preview renderers; others keep their current
            // value for that parameter.
            if (renderer.isPreview() || !element.mIsPaid) {
                renderer.setParameters(element.mId, element.mVal);
            }
        }
    }

    /**
     * The key is a string resource name looked up at run time. An unknown name gives id 0, and
     * getString then throws Resources.NotFoundException.
     */
    private static String getLocalizedString(String key, Context context) /* returns localized string */ {
        final Resources res = context.getResources();
        final int id = res.getIdentifier(key, "string", context.getPackageName());
        return res.getString(id);
    }

    private static void setViewBackground(View view, Drawable drawable) // Set view background
    {
        view.setBackground(drawable);
    }

    /**
     * Derives the paid package from this one: a name ending in "_free" in any case loses those 5
     * characters, then "_PRO" is appended. For example "a.b_Free" becomes "a.b_PRO". The market
     * scheme is tried first, and the web store URL is used only if no activity handles it.
     */
    private static void openProListing(Context context) /* opens market that contains 'PRO' app */ {
        final String packageName = context.getPackageName();
        final String proPackage = "details?id=" + (packageName.toLowerCase().endsWith("_free")
                ? packageName.substring(0, packageName.length() - 5) : packageName) + "_PRO";

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try // try to open market
        {
            intent.setData(Uri.parse("market://" + proPackage));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try // try to open site
            {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + proPackage));
                context.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Opens this app's own store listing, with the same market-then-web fallback as
     * openProListing.
     */
    private static void openRatingPage(Context context) {
        final String listing = "details?id=" + context.getPackageName();
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try // try to open market
        {
            intent.setData(Uri.parse("market://" + listing));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e)
        // try to open site
        {
            try {
                intent.setData(Uri.parse("https://play.google.com/store/apps/" + listing));
                context.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Opens a store search for the publisher's apps; unlike the other fallbacks, the web URL here
     * uses plain http.
     */
    private static void openDeveloperPage(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try // try to open market
        {
            intent.setData(Uri.parse("market://search?q=pub:SampleStudio"));
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            try // try to open site
            {
                intent.setData(Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio"));
                context.startActivity(intent);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
        }
    }

    /**
     * Returns a button whose text and action follow the launcher activity's current enabled state.
     */
    private static View createHideButton(Context context) {
        final Button button = new Button(context);
        updateVisibilityButton(button, context); // update state
        return button;
    }

    /**
     * Reads the enabled state of the launcher activity and offers the opposite action. Each click
     * flips the state, then calls this method again to rebind text and listener. Re-enabling sets
     * the default state so the manifest's declared setting applies again. DONT_KILL_APP keeps the
     * running process alive across the change.
     */
    private static void updateVisibilityButton(final Button button, final Context context) {
        final PackageManager manager = context.getPackageManager();
        final String packageName = context.getPackageName();
        final ComponentName componentName = new ComponentName(packageName, MainActivity.class.getCanonicalName());

        final int status = manager.getComponentEnabledSetting(componentName);
        if (status == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            button.setText(ResourceIds.show_app); // next action is 'Show'
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                    updateVisibilityButton(button, context);
                }
            });
        } else {
            button.setText(ResourceIds.hide_app); // next action is 'Hide'
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    manager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    updateVisibilityButton(button, context);
                }
            });
        }
    }

    /**
     * Accepting, closing and cancelling all set promptShown, so once the dialog is dismissed in
     * any way, purchase prompts become allowed. The dialog is also added to the activity's dialog
     * list after being shown.
     */
    private static void showPaidDialog(int title, final SettingsActivity activity) /* 'Paid' warning alert */ {
        final Resources resources = activity.getResources();
        final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(ResourceIds.paid_man)
                .setPositiveButton(resources.getString(ResourceIds.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        promptShown = true;
                        openProListing(activity);
                    }
                })
                .setNegativeButton(resources.getString(ResourceIds.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        promptShown = true;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        promptShown = true;
                    }
                }).create();
        // Icon uses the PRO ribbon with a 5 dp right inset.
        alertDialog.setIcon(new ProBadgeDrawable(5));
        alertDialog.show();
        activity.getDialogs().add(alertDialog);
    }

    private static void updatePaidFlag() {
        // Each paid element ORs into the flag, so it turns true if any element is paid and is
        // never cleared here.
        for (final UiElement element : elements) {
            hasPaidElements |= element.mIsPaid; // Check paid elements
        }
    }

    /**
     * One setting: its type, labels, parameter id, current value, allowed range and paid flag. It
     * is serialised to the state file by saveState.
     */
    private static final class UiElement implements Serializable {
        private static final long serialVersionUID = -921913493470768724L;

        /**
         * Transient fields are not written to the state file; after loadState they are null or
         * zero.
         */
        public final transient UiType type; // Element type
        public final transient String[] labels; // Element labels
        public final int mId; // Element ID
        public final transient int minValue; // Element min value
        public final transient int maxValue; // Element max value
        public int mVal; // Element current value
        public final boolean mIsPaid; // Flag for a paid element

        private UiElement(UiType type, String[] labels, int id, int v, int min, int max, boolean isPaid) {
            this.type = type;
            this.labels = labels;
            this.mId = id;
            this.mVal = v; // Assign all parameters
            this.mIsPaid = isPaid;

            // CheckBox is fixed to 0..1 and ColorPicker to the full int range, so any packed ARGB
            // colour fits. ComboBox runs from 0 up to the label count. SeekBar and other types
            // keep the caller's min and max.
            switch (type) {
                case CheckBox:
                    minValue = 0;
                    maxValue = 1;
                    break; // assign value range for parameter (or it's default)
                case ComboBox:
                    minValue = 0;
                    maxValue = labels.length;
                    break;
                case ColorPicker:
                    minValue = Integer.MIN_VALUE;
                    maxValue = Integer.MAX_VALUE;
                    break;
                default:
                    minValue = min;
                    maxValue = max;
                    break;
            }
        }

        public static enum UiType {Button, CheckBox, SeekBar, ComboBox, ColorPicker, Separator} // UI element types
    }
}
