/*
 * Base activity that forwards each lifecycle callback and each activity result to registered
 * listener objects, in registration order. Subclasses attach helpers through addListener; the list
 * is only ever added to, so a listener stays attached for the activity's life.
 */
package lib.colorpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("all")
public abstract class LifecycleActivity extends Activity {

	/**
	 * Iterated on every callback, so a listener must not register another listener from inside a
	 * callback, or the ArrayList iterator fails.
	 */
	private final Collection<ActivityLifecycleListener> listeners;

	public LifecycleActivity() {
		listeners = new ArrayList<>(10);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Super runs first so the activity is initialised before listeners see the event.
		super.onCreate(savedInstanceState);

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onCreate();
		}
	}

	@Override
	protected void onStart() {

		super.onStart();

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onStart();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onResume();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onPause();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onStop();
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		for (final ActivityLifecycleListener listener : listeners) {
			listener.onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Unlike the other callbacks, listeners see the result before super handles it.
		for (final ActivityLifecycleListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	protected final void addListener(ActivityLifecycleListener listener) {
		listeners.add(listener);
		// Fires onCreate immediately, so a listener added after onCreate still gets it; one added
		// earlier, such as from a subclass constructor, gets onCreate twice.
		listener.onCreate();
	}
}
