/*
 * Settings screen laid out as two equal halves: the left half has a GL preview above the settings
 * view, and the right half is an ad slot that update() can replace. A Billing object is created
 * only when the billing_key resource is non-empty, and its no_ads status decides whether an
 * AdRefreshThread is made. That thread, started from onResume, polls Settings to decide when to
 * show a support dialog through the application. Buying no_ads stops the thread and hides the
 * tagged button.
 */
package lib.sparkslwp.wallpaper;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;

import lib.billing.Billing;
import lib.billing.Purchase;
import lib.colorpicker.LifecycleActivity;
import lib.dubooster.AdCallback;
import lib.dubooster.DuBoosterApp;
import lib.sparkslwp.AppResources;
import lib.sparkslwp.gl.GlPreviewView;
import lib.sparkslwp.settings.Settings;

/**
 * Settings screen
 */
public final class SettingsActivity extends LifecycleActivity {
    /**
     * Exposed through getDialogs. Every entry is dismissed and the collection cleared in
     * onDestroy, and again when a support dialog reports onShown.
     */
    private final Collection<Dialog> dialogs = new ArrayList<Dialog>(10);
    /**
     * One shared params object with weight 1 is used for every child, so two children of a linear
     * layout split its space equally.
     */
    private final LinearLayout.LayoutParams weightedParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1
    );

    /**
     * Null when ads are off. A Thread can be started only once, which is why onResume checks
     * whether it has started.
     */
    private AdRefreshThread adThread = null;
    private GlPreviewView glPreview = null;
    private LinearLayout container = null;
    /**
     * When ownership of no_ads is reported, the callback stops ad refreshing and the application's
     * ad component. It then posts to the container so the button is hidden on the UI thread.
     */
    private final Purchase[] purchases = {
            new Purchase("no_ads", false, new Purchase.PurchaseCallback() {
                @Override
                public void onResult(final boolean owned) {
                    if(owned) {
                        if(adThread != null) {
                            adThread.interrupt();
                            adThread = null;
                        }

                        ((DuBoosterApp) getApplication()).stop();

                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                final View adButton = container.findViewWithTag(Settings.PAID_TAG);
                                if(adButton != null) {
                                    adButton.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }
            })
    };

    /**
     * Set in onResume and cleared in onPause, and read by AdRefreshThread so that prompts happen
     * only while this screen is in the foreground.
     */
    private boolean resumed = false;
    private Billing billing = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.addActivity(this);

        final View settingsView = Settings.createSettingsView(this);
        final FrameLayout adContainer = new FrameLayout(this);
        glPreview = new GlPreviewView(this);

        final LinearLayout leftPart = new LinearLayout(this);
        leftPart.setOrientation(LinearLayout.VERTICAL);

        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setWeightSum(2);

        leftPart.addView(glPreview, weightedParams);
        leftPart.addView(settingsView, weightedParams);
        container.addView(leftPart, weightedParams);
        container.addView(adContainer, weightedParams);

        setContentView(container);
        // Runs after the settings view is attached to the container, so findViewWithTag can reach
        // its tagged button.
        updateAdsState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        resumed = true;
        glPreview.setActive(true);

        // isAlive is false both before start and after the thread ends, so the started flag is
        // what stops a finished thread from being started again, which Thread forbids.
        if((adThread != null) && !adThread.isAlive() && !adThread.isStarted()) {
            adThread.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        glPreview.setActive(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Settings.removeActivity(this);
        dismissDialogs();

        if((adThread != null) && adThread.isAlive()) {
            // The interrupt wakes the thread's sleep, and the resulting InterruptedException ends
            // its loop through the catch.
            adThread.interrupt();
        }
    }

    /**
     * Replaces the last child of the container, which is the ad slot added in onCreate, using the
     * same weight; it needs onCreate to have run first.
     */
    public void update(final View view) {
        final int lastChildIdx = container.getChildCount() - 1;
        container.removeViewAt(lastChildIdx);
        container.addView(view, weightedParams);
    }

    public Collection<Dialog> getDialogs() {
        return dialogs;
    }

    public boolean hasBillingKey() {
        return !getString(AppResources.ResourceIds.billing_key).isEmpty();
    }

    public void purchaseNoAds() {
        billing.purchase("no_ads");
    }

    private void updateAdsState() {
        final String key = getString(AppResources.ResourceIds.billing_key);

        if(!key.isEmpty()) {
            if(billing == null) {
                // Created at most once and registered through addListener so that it follows this
                // activity's lifecycle.
                billing = new Billing(this, key, purchases, 10056);
                addListener(billing);
            }
        }

        // Without a billing key no_ads cannot be bought, so ads always show; otherwise they show
        // until Billing reports no_ads as purchased.
        final boolean showAds = (billing == null) || !billing.isPurchased("no_ads");

        if(showAds) {
            if(adThread == null) {
                adThread = new AdRefreshThread();
            }

            // With paid elements the screen has a buy-PRO button and no remove-ads button.
            final View adButton = container.findViewWithTag(Settings.PAID_TAG);
            if(adButton != null) {
                adButton.setVisibility(View.VISIBLE);
            }
        } else {
            // This method is called only from onCreate, so the thread has never been started, and
            // dropping the reference is enough.
            adThread = null;
            ((DuBoosterApp) getApplication()).stop();
        }
    }

    private void dismissDialogs() {
        for(final Dialog dialog : dialogs) {
            dialog.dismiss();
        }

        dialogs.clear();
    }

    /**
     * Wakes every 10 seconds until the activity is destroyed and passes Settings a flag telling
     * whether more than 30 seconds have passed since the last prompt.
     */
    private final class AdRefreshThread extends Thread {
        private boolean started = false;
        private long lastAdTime = 0;

        @Override
        public void run() {
            started = true;

            try {
                lastAdTime = System.currentTimeMillis();

                while(!isDestroyed()) {
                    if(resumed && Settings.isPromptAllowed()) {
                        final long now = System.currentTimeMillis();
                        // Example: with lastAdTime at 1000 ms and now at 32000 ms, the difference
                        // is 31000, which exceeds 30000, so timeout is true; a difference of
                        // exactly 30000 gives false.
                        final boolean timeout = (now - lastAdTime) > (30 * 1000);

                        if(Settings.shouldShowPrompt(timeout)) {
                            // Recorded before the dialog is requested, so passes of the loop while
                            // it loads do not count as a timeout; onDone records the time again.
                            lastAdTime = now;
                            ((DuBoosterApp) getApplication()).showSupportDialog(SettingsActivity.this, new AdCallback() {
                                @Override
                                public void whenReady(final ShowAction action) {
                                    // An ad that becomes ready after this window is no longer
                                    // shown is dropped.
                                    if(getWindow().getDecorView().getRootView().isShown()) {
                                        action.run();
                                    }
                                }

                                @Override
                                public void onShown() {
                                    dismissDialogs();
                                }

                                @Override
                                public void onDone() {
                                    lastAdTime = System.currentTimeMillis();
                                    // Restarts the 30-second window and resets the change count
                                    // kept by Settings.
                                    Settings.resetChangeCount();
                                }
                            });
                        }
                    }

                    Thread.sleep(10 * 1000);
                }
            } catch (final Throwable ignored) {
                Log.e("", "");
            }
        }

        boolean isStarted() {
            return started;
        }
    }
}
