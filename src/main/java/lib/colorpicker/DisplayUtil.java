/*
 * Converts density-independent pixels to pixels with the system display density; e.g. 10dp at
 * density 2.0 gives 20px.
 */
package lib.colorpicker;

import android.content.res.Resources;

@SuppressWarnings("all")
public final class DisplayUtil {

	public static float dpToPx(float dp) {
		final float density = Resources.getSystem().getDisplayMetrics().density;
		return dp * density;
	}
}
