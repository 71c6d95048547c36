/*
 * Exercises the purchase path under Robolectric. A Store subclass of PlayBillingService is
 * installed as the Play store, records each request it gets as a short string in calls, and gives
 * the base answers unless a test turns on paging or sets a buy or consume response. Each test
 * makes a fresh RSA pair and signs purchase JSON with it, so SignatureVerifier checks real
 * signatures under the key handed to Billing. Product callbacks append "sku succeeded" to results.
 * Tests drive Billing directly or through SettingsActivity, whose inventory cache is read back
 * through StreamCipher.
 */
package lib.billing;

import static lib.sparkslwp.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.colorpicker.StreamCipher;
import lib.dubooster.AdCallback;
import lib.dubooster.DuBoosterApp;
import lib.host.AndroidHost;
import lib.host.PlayBillingService;
import lib.sparkslwp.TestSupport;
import lib.sparkslwp.settings.Settings;
import lib.sparkslwp.wallpaper.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** The unpaid store, recording what it is asked; a test may page its answers or accept a buy or consume. */
    static final class Store extends PlayBillingService {
        /**
         * Synchronized because a consumable purchase's callback is awaited with waitFor rather
         * than read at once. Entries look like "details [no_ads]", "owned null", "buy no_ads" and
         * "consume token-coins".
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * When set, only the first owned-items answer (null token) carries continuation token
         * page2. Billing must then ask again with page2, and that answer carries no token, which
         * ends the walk.
         */
        boolean paged = false;
        /**
         * The defaults make buying and consuming fail: any buyResponse other than OK returns only
         * that code, and consume answers ITEM_NOT_OWNED until a test sets OK.
         */
        int buyResponse = BILLING_UNAVAILABLE;
        int consumeResponse = ITEM_NOT_OWNED;

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            // Records the requested SKU list; with the single product this is details [no_ads].
            calls.add("details " + skus.getStringArrayList("ITEM_ID_LIST"));
            return super.getSkuDetails(apiVersion, packageName, type, skus);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            calls.add("buy " + sku);
            if (buyResponse != OK) {
                return response(buyResponse);
            }
            // An OK answer carries an immutable PendingIntent for an empty Intent. Billing
            // launches it as an intent sender, and Robolectric records that launch on the
            // activity's shadow.
            final Bundle bundle = response(OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent(), PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
            calls.add("owned " + token);
            // This is the base answer, which owns nothing. The paging key is added only for a null
            // token, so the second request sees no further page.
            final Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
            if (paged && token == null) {
                bundle.putString("INAPP_CONTINUATION_TOKEN", "page2");
            }
            return bundle;
        }

        @Override
        public int b(int apiVersion, String packageName, String token) {
            calls.add("consume " + token);
            return consumeResponse;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final Store store = new Store();
    /**
     * Collects callback results, possibly from a thread other than the test's, hence synchronized.
     */
    private final List<String> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Replaced in setUp before each test. signatureVerifierAcceptsOnlyAValidSignatureUnderTheKey
     * calls setUp a second time to get an unrelated pair.
     */
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        // Clears static Settings and Billing state left by earlier tests that ran in the same
        // process.
        TestSupport.reset();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // SignatureVerifier only needs the X.509 encoding of whatever RSA public key is made here.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
    }

    private String publicKey() {
        // This is the Base64, unwrapped X.509 form that SignatureVerifier decodes into a public
        // key.
        return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * Uses the same SHA1withRSA algorithm and UTF-8 bytes as SignatureVerifier. A signature
     * therefore verifies only for exactly the string that was signed.
     */
    private String sign(final String data) throws Exception {
        final Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    /**
     * Builds the activity-result extras that Billing reads: the response code, the purchase JSON
     * and its signature.
     */
    private static Intent result(final int response, final String data, final String signature) {
        final Intent intent = new Intent();
        intent.putExtra("RESPONSE_CODE", response);
        intent.putExtra("INAPP_PURCHASE_DATA", data);
        intent.putExtra("INAPP_DATA_SIGNATURE", signature);
        return intent;
    }

    private static String data(final String sku, final int state) {
        // For example, data("no_ads", 0) gives productId no_ads, purchaseState 0 and purchaseToken
        // token-no_ads; that token later shows up in the consume call.
        return "{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + sku + "\"}";
    }

    /** Billing as its owning activity runs it, bound to the store. */
    private Billing billing(final Purchase... products) {
        // The store is installed before construction so that onCreate binds to it.
        AndroidHost.installPlayStore(app, store);
        // 10056 is the request code Billing uses to launch the buy flow and the only one it
        // accepts in onActivityResult.
        final Billing billing = new Billing(Robolectric.buildActivity(Activity.class).setup().get(), publicKey(),
                products, 10056);
        billing.onCreate();
        // Runs the queued binding and inventory refresh, then clears those calls so each test sees
        // only its own requests.
        shadowOf(Looper.getMainLooper()).idle();
        store.calls.clear();
        return billing;
    }

    private Purchase product(final String sku, final boolean consumable) {
        // The callback records results such as "no_ads true".
        return new Purchase(sku, consumable, succeeded -> results.add(sku + " " + succeeded));
    }

    private SettingsActivity openSettings() {
        AndroidHost.installPlayStore(app, store);
        final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void openingBindsRefreshesInventoryAndCachesItEncrypted() throws Exception {
        store.paged = true;
        final SettingsActivity activity = openSettings();

        // One details query for the single paid SKU, then two owned-items requests because the
        // first answer carried page2.
        assertEquals(List.of("details [no_ads]", "owned null", "owned page2"), store.calls);
        final File cache = new File(activity.getFilesDir(), "purchases");
        // The cache is not a plain object stream; it can only be read through
        // StreamCipher.decryptStream.
        assertThrows(StreamCorruptedException.class, () -> new ObjectInputStream(new FileInputStream(cache)));
        final Object[] cached = (Object[]) new ObjectInputStream(
                StreamCipher.decryptStream(activity, new FileInputStream(cache))).readObject();
        assertEquals("no_ads", ((Purchase) cached[0]).getSku());
        // The store owns nothing, so the cached product is not purchased and the paid button stays
        // visible.
        assertFalse(((Purchase) cached[0]).isPurchased());
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.content).findViewWithTag(Settings.PAID_TAG)
                .getVisibility());
    }

    @Test
    public void cachedOwnershipComesBackHidesTheButtonAndStopsTheAds() throws Exception {
        final Purchase owned = new Purchase("no_ads", false, null);
        // Sets the private ownership flag directly so the cache file holds an owned product before
        // the activity opens.
        ReflectionHelpers.setField(owned, "mIsPurchased", true);
        try (ObjectOutputStream out = new ObjectOutputStream(StreamCipher.encryptStream(app,
                new FileOutputStream(new File(app.getFilesDir(), "purchases"))))) {
            out.writeObject(new Object[] { owned });
        }

        final SettingsActivity activity = openSettings();

        assertEquals(View.GONE, activity.findViewById(android.R.id.content).findViewWithTag(Settings.PAID_TAG)
                .getVisibility());
        // With ownership restored from the cache, no ad thread is started, and the support dialog
        // never calls whenReady.
        assertNull(ReflectionHelpers.getField(activity, "adThread"));
        ((DuBoosterApp) activity.getApplication()).showSupportDialog(activity, new AdCallback() {
            @Override
            public void whenReady(ShowAction action) {
                results.add("prompt");
            }

            @Override
            public void onShown() {
            }

            @Override
            public void onDone() {
            }
        });
        // Stays empty because whenReady was never invoked.
        assertTrue(results.isEmpty());
    }

    @Test
    public void removeAdsIsRefusedByTheStoreAndOfflineShowsTheNetworkAlert() {
        final SettingsActivity activity = openSettings();
        final View removeAds = activity.findViewById(android.R.id.content).findViewWithTag(Settings.PAID_TAG);
        store.calls.clear();

        // The default store refuses the buy, so nothing becomes owned and the button stays
        // visible.
        removeAds.performClick();
        assertEquals(List.of("buy no_ads"), store.calls);
        assertFalse(((Billing) ReflectionHelpers.getField(activity, "billing")).isPurchased("no_ads"));
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // With no active network, the click stops before the store: the call count stays at one
        // and a Network error alert is shown instead.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        removeAds.performClick();
        assertEquals(1, store.calls.size());
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPurchaseCountsOnlyWithResponseOkStateZeroAndAVerifiedSignature() throws Exception {
        final Billing billing = billing(product("no_ads", false));

        // Response code 1 is rejected, and 10057 is not Billing's request code, so neither reaches
        // the callback.
        billing.onActivityResult(10056, Activity.RESULT_OK, result(1, data("no_ads", 0), sign(data("no_ads", 0))));
        billing.onActivityResult(10057, Activity.RESULT_OK, result(0, data("no_ads", 0), sign(data("no_ads", 0))));
        assertTrue(results.isEmpty());
        // Purchase state 1, and then a signature over different data, each make the callback
        // report false.
        billing.onActivityResult(10056, Activity.RESULT_OK, result(0, data("no_ads", 1), sign(data("no_ads", 1))));
        billing.onActivityResult(10056, Activity.RESULT_OK, result(0, data("no_ads", 0), sign(data("other", 0))));
        assertEquals(List.of("no_ads false", "no_ads false"), results);
        assertFalse(billing.isPurchased("no_ads"));

        // Only response 0, purchase state 0 and a signature over exactly these bytes together
        // succeed and mark the product owned.
        billing.onActivityResult(10056, Activity.RESULT_OK, result(0, data("no_ads", 0), sign(data("no_ads", 0))));
        assertEquals("no_ads true", results.get(2));
        assertTrue(billing.isPurchased("no_ads"));
    }

    @Test
    public void buyResponsesStartTheFlowRefreshOrDoNothing() {
        final Billing billing = billing(product("no_ads", false));
        // This is Billing's private activity, whose shadow records the intent sender launched for
        // the buy.
        final Activity activity = ReflectionHelpers.getField(billing, "activity");

        // With OK, the buy flow starts under request code 10056.
        store.buyResponse = PlayBillingService.OK;
        billing.purchase("no_ads");
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals(10056, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        store.calls.clear();
        // Response 7 makes Billing refresh after the buy request: one details query and one
        // owned-items page.
        store.buyResponse = 7;
        billing.purchase("no_ads");
        assertEquals(List.of("buy no_ads", "details [no_ads]", "owned null"), store.calls);

        store.calls.clear();
        // Response 6 leads to no further store call and no callback.
        store.buyResponse = 6;
        billing.purchase("no_ads");
        assertEquals(List.of("buy no_ads"), store.calls);
        assertTrue(results.isEmpty());
    }

    @Test
    public void aConsumablePurchaseIsConsumedBeforeItsCallback() throws Exception {
        // The callback snapshots store.calls, which shows that the consume request was made before
        // the callback ran.
        final Billing billing = billing(new Purchase("coins", true, ok -> results.add(ok + " after " + store.calls)));
        store.consumeResponse = PlayBillingService.OK;
        billing.onActivityResult(10056, Activity.RESULT_OK, result(0, data("coins", 0), sign(data("coins", 0))));
        // waitFor keeps pumping the main looper until the callback has run.
        waitFor(() -> !results.isEmpty());
        assertEquals("true after [consume token-coins]", results.get(0));
        // A consumed product is not kept as owned.
        assertFalse(billing.isPurchased("coins"));

        // A failed consume makes the callback report false.
        store.consumeResponse = PlayBillingService.ITEM_NOT_OWNED;
        billing.onActivityResult(10056, Activity.RESULT_OK, result(0, data("coins", 0), sign(data("coins", 0))));
        waitFor(() -> results.size() == 2);
        assertTrue(results.get(1).startsWith("false after"));
    }

    @Test
    public void aCachedPurchaseMergesWithoutLosingOwnership() {
        final Purchase inCode = product("no_ads", false);
        final Purchase cached = new Purchase("no_ads", false, null);
        ReflectionHelpers.setField(cached, "mIsPurchased", true);

        // merge takes ownership from an owned cached copy.
        inCode.merge(cached);
        assertTrue(inCode.isPurchased());
        // An unowned copy never clears ownership that is already set.
        inCode.merge(new Purchase("no_ads", false, null));
        assertTrue(inCode.isPurchased());
        // notifyOwned reports true to the product's own callback.
        inCode.notifyOwned();
        assertEquals(List.of("no_ads true"), results);
    }

    @Test
    public void signatureVerifierAcceptsOnlyAValidSignatureUnderTheKey() throws Exception {
        final String data = data("no_ads", 0);
        // Only the matching key, data and signature verify. An added space, a key from the first
        // pair after setUp replaces it, an empty key, an empty signature, the app's configured
        // billing key and non-Base64 text all give false.
        assertTrue(SignatureVerifier.verify(publicKey(), data, sign(data)));
        assertFalse(SignatureVerifier.verify(publicKey(), data + " ", sign(data)));
        // Keeps the first public key. setUp then replaces keys, so sign uses a private key that
        // does not match otherKey.
        final String otherKey = publicKey();
        setUp();
        assertFalse(SignatureVerifier.verify(otherKey, data, sign(data)));
        assertFalse(SignatureVerifier.verify("", data, sign(data)));
        assertFalse(SignatureVerifier.verify(publicKey(), data, ""));
        assertFalse(SignatureVerifier.verify(app.getString(lib.sparkslwp.AppResources.ResourceIds.billing_key), data,
                sign(data)));
        // Text that is not a valid signature ends in false, whether through the catch in
        // SignatureVerifier or a failed verify.
        assertFalse(SignatureVerifier.verify(publicKey(), data, "not a signature!"));
    }
}
