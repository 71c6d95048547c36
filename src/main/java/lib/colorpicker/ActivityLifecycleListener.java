/*
 * Callbacks mirroring the activity lifecycle and result delivery, letting helper objects follow a
 * host activity's events.
 */
package lib.colorpicker;

import android.content.Intent;

@SuppressWarnings("all")
public interface ActivityLifecycleListener {

	void onCreate();

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
