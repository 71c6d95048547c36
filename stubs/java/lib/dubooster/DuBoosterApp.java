/*
 * Stand-in for the ad network's client (lib.dubooster): the app's Application, whose support
 * prompt is a plain dialog asking the user to support the developer. It serves no ads.
 */
package lib.dubooster;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import lib.resources.AppRes;

public class DuBoosterApp extends Application {

    private volatile boolean stopped = false;

    /**
     * Hands the callback, on the calling thread, an action that shows the prompt on the activity's
     * UI thread. After stop() nothing is shown.
     */
    public void showSupportDialog(final Activity activity, final AdCallback callback) {
        if (stopped) {
            return;
        }

        callback.whenReady(new AdCallback.ShowAction() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (stopped) {
                            return;
                        }

                        new AlertDialog.Builder(activity)
                                .setTitle(AppRes.StringRes.support_developer)
                                .setMessage(AppRes.StringRes.sepport_dev_msg)
                                .setPositiveButton(AppRes.StringRes.accept, null)
                                .setNegativeButton(AppRes.StringRes.decline, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        callback.onDone();
                                    }
                                })
                                .show();
                        callback.onShown();
                    }
                });
            }
        });
    }

    /** Stops all prompts for good, as once the user owns "no ads". */
    public void stop() {
        stopped = true;
    }
}
