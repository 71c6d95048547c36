/*
 * Shows a simple modal message dialog and, on request, checks for an active network connection,
 * alerting the user through that dialog when none is found.
 */
package lib.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

@SuppressWarnings("all")
public final class DialogUtil {

	public static void showMessage(Context c, CharSequence msg, DialogInterface.OnClickListener listener) {

		// Not cancelable, so back presses and outside touches are ignored and the OK button is the
		// only way out of the dialog.
		new AlertDialog.Builder(c)
				.setMessage(msg)
				.setNeutralButton(android.R.string.ok, listener)
				.setCancelable(false)
				.show();
	}

	public static boolean checkConnectionAndAlert(Context context,
			boolean checkOnly, DialogInterface.OnClickListener listener) {

		final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		// A network still connecting counts as active; a null NetworkInfo means there is no
		// default network at all.
		boolean active = (netInfo != null) && netInfo.isConnectedOrConnecting();

		// Passing checkOnly as true suppresses the dialog, making this a pure query.
		if (!active && !checkOnly) {
			final String packageName = context.getPackageName();
			final Resources resources = context.getResources();
			// The message is resolved by name at run time from the app package's resources, not
			// through a generated constant.
			final int id = resources.getIdentifier("common_google_play_services_network_error_title", "string", packageName);
			final CharSequence message = context.getString(id);
			showMessage(context, message, listener);
		}

		// show() does not block, so the result comes back while the dialog may still be on screen.
		return active;
	}
}
