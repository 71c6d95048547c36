/*
 * Binds to the Play billing service when the host activity is created and keeps one shared list of
 * Purchase entries in step with the store. Once the connection arrives, refreshPurchases loads the
 * cached list from the files directory, queries product details and owned items from the service,
 * writes the list back and notifies each owned entry. purchase starts the store's buy flow. Its
 * outcome returns through onActivityResult, whose signed data goes to handlePurchaseData and then
 * to Purchase.finishPurchase, which may hand a consumable item back to consume on a worker thread.
 * onDestroy unbinds and marks the object unusable, so a later onCreate throws.
 */
package lib.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.AndroidException;

import com.android.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lib.colorpicker.ActivityLifecycleListener;
import lib.colorpicker.StreamCipher;
import lib.colorpicker.DialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing bound to the lifecycle of an Activity.
 * Purchase states are cached in an encrypted local file.
 */
public final class Billing implements ActivityLifecycleListener
{
	/**
	 * Wraps remote-call failures and malformed service replies in one checked type for the refresh
	 * and consume paths, whose callers print it rather than rethrow it.
	 */
	private static final class BillingException extends Exception
	{
		private static final long serialVersionUID = 421367991133145523L;
		
		BillingException(final Throwable e)
		{
			super(e);
		}
		
		BillingException(final String message)
		{
			super(message);
		}
	}
	
	private final Activity activity;
	private final String publicKey;
    /// onActivityResultのRequestCode.
    private final int requestCode;

    /**
     * Set only by onDestroy. onCreate checks it before binding, and onServiceConnected checks it
     * so that a connection arriving after destruction is ignored.
     */
    private boolean disposed = false;
    /**
     * Static, so every Billing instance shares this one list, and it is what gets written to the
     * cache. The constructor appends its products to it, and loadPurchases and parseProductDetails
     * append entries for SKUs not yet present.
     */
    private final static ArrayList<Purchase> purchases = new ArrayList<Purchase>(10);
    /**
     * Null until the connection callback delivers the binder, and null again after a disconnect or
     * onDestroy. isReady reports not ready while it is null.
     */
    private IInAppBillingService service = null;
    private ServiceConnection serviceConnection = null;

    /**
     * Preference About Google Play In-App Billing
     * @param activity UI processing Activity
     * @param publicKey for purchase item check
     * @param products known products
     * @param requestCode request code of the purchase flow result
     */
	public Billing(
			final Activity activity,
			final String publicKey,
			final Purchase[] products,
			final int requestCode)
	{
		this.activity = activity;
		this.publicKey = publicKey;
		// Appends rather than replaces, so these products are added to whatever the shared list
		// already holds.
		Collections.addAll(purchases, products);
		this.requestCode = requestCode;
	}

	@Override
	public void onCreate()
	{
		if (disposed)
			throw new IllegalStateException("Billing was disposed of, so it cannot be used.");
		// Binding is attempted only while no binder is held.
		if (service == null)
		{
			serviceConnection = new ServiceConnection()
        	{
				@Override
				public void onServiceConnected(final ComponentName name, final IBinder service)
				{
					if (!disposed)
					{
						Billing.this.service = IInAppBillingService.Stub.asInterface(service);
						// The first refresh runs as soon as the binder is available, which loads
						// the cache and then syncs it with the store.
						refreshPurchases();
					}
				}
	
				@Override
				public void onServiceDisconnected(final ComponentName name)
				{
					Billing.this.service = null;
				}
			};

			final Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			// The explicit package limits the bind intent to the Play Store app's service.
			serviceIntent.setPackage("com.android.vending");
			
			final PackageManager pm = activity.getPackageManager();
			// A null result drops the connection object. An empty list skips bindService but
			// leaves the object set, so onDestroy still calls unbindService.
			final List<ResolveInfo> intentServices = pm.queryIntentServices(serviceIntent, 0);
			if (intentServices == null)
			{
				serviceConnection = null;
			}
			else if (!intentServices.isEmpty())
				activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		return;
	}

	@Override
	public void onDestroy()
	{
		if (serviceConnection != null)
		{
			try
			{
				// unbindService can throw when the connection was never registered. The error is
				// only printed so that teardown still marks the object disposed and clears the
				// references.
				activity.unbindService(serviceConnection);
			}
			catch (final Throwable e)
			{
				e.printStackTrace();
			}
		}
		
		disposed = true;
		serviceConnection = null;
		service = null;

		return;
	}
	
	@Override
	public void onStart()
	{
		// nothing
	}

	@Override
	public void onStop()
	{
	}

	@Override
	public void onResume()
	{
		// nothing
	}

	@Override
	public void onPause()
	{
		// nothing
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Results carrying another request code belong to other components and are left alone.
		if ((requestCode != this.requestCode) || (data == null))
			return;

		final int responseCode = getResponseCode(data);
		final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

		// Only an OK activity result with response code 0 and both the signed data and its
		// signature reaches the Purchase. A cancelled or failed flow calls nothing here, so the
		// callback is not invoked.
		if ((resultCode == Activity.RESULT_OK)
				&& (responseCode == 0)
				&& (purchaseData != null)
				&& (dataSignature != null))
		{
			handlePurchaseData(purchaseData, dataSignature);
		}
		return;
	}

    /**
     * Starts the store buy flow for the SKU. The result arrives later in onActivityResult under
     * this object's request code. When isReady(false) fails, the method returns at once without
     * showing an alert.
     */
    public void purchase(final String id)
    {
    	if (!isReady(false))
    		return;
		// getPurchase may run a full refresh first when the SKU is not yet in the list.
		final Purchase purchase = getPurchase(id);
		AndroidException e = null;
		try
        {
    		assert service != null;
    		final String packageName = activity.getPackageName();
            // Calls version 3 of the billing API with an empty developer payload. Only response
            // code 0 leads to reading BUY_INTENT from the reply.
            final Bundle buyItem = service.getBuyIntent(3, packageName, id, "inapp", "");
            final int responseCode = getResponseCode(buyItem);
            if (responseCode == 0)
            {
                final PendingIntent pendingIntent = buyItem.getParcelable("BUY_INTENT");
                assert pendingIntent != null;
                final IntentSender intentSender = pendingIntent.getIntentSender();
                activity.startIntentSenderForResult(intentSender, requestCode, new Intent(), 0, 0, 0);
            }
            // 7: item already owned
            else if (responseCode == 7)
            	refreshPurchases();
        	// Any response code other than 0 or 7 returns without telling the Purchase. Only the
        	// two exceptions below reach finishPurchase(false).
        	return;
        }
        catch (final IntentSender.SendIntentException x)
        {
        	e = x;
        }
        catch (final RemoteException x)
        {
        	e = x;
        }
        // Reached only from the catch blocks, so e is set. The Purchase is told the flow failed
        // and is given no token.
        e.printStackTrace();
    	purchase.finishPurchase(false, null, this);
    }

    /**
     * SKU ids are captured before loadPurchases, so the details query covers only products known
     * before the cache is merged. When not ready, cached states are still loaded and announced,
     * but nothing is saved. A store error is printed and the list is saved anyway, keeping
     * whatever was merged before the failure.
     */
    public Iterable<Purchase> refreshPurchases()
    {	
    	final int productCount = purchases.size();
    	final ArrayList<String> productIds = new ArrayList<String>(productCount);
    	for (final Purchase product : purchases)
    		productIds.add(product.getSku());

    	loadPurchases();
		if (isReady(true) == true)
		{
	    	try
	    	{
				refreshInventory(productIds);
			}
	    	catch (final BillingException e)
	    	{
				e.printStackTrace();
			}
	    	savePurchases();
    	}

    	// Each entry already marked purchased calls its callback with true, so such a callback
    	// fires again on every refresh.
    	for (final Purchase product : purchases)
    		product.notifyOwned();
    	
    	return purchases;
    }
    
    /**
     * Goes through getPurchase, so an unknown id triggers a refresh before the method answers.
     */
    public boolean isPurchased(final String id)
    {
    	final Purchase purchase = getPurchase(id);
    	return (purchase != null) && purchase.isPurchased();
    }
    
    /**
     * Passes showIfError through to DialogUtil.checkConnectionAndAlert. The method is ready only
     * when that check passes and a service binder is held.
     */
    public boolean isReady(final boolean showIfError)
    {
    	if (!DialogUtil.checkConnectionAndAlert(
    			activity, showIfError, null))
    		return false;
    	if (service == null)
    		return false;
    	return true;
    }
    
    /**
     * The service call runs on a new thread. On success, notifyResult clears the purchased flag
     * and the list is saved. On failure, false is reported. In both cases the callbacks run off
     * the calling thread.
     */
    void consume(final Purchase purchase)
    {
    	final Thread consumeThread = new Thread()
    	{
    		@Override
    		public void run()
			{
    			try
    			{
					consumeToken(purchase.getToken());
	        		purchase.notifyResult(true);
	        		savePurchases();
    			}
    			catch (final BillingException e)
    			{
            		purchase.notifyResult(false);
					e.printStackTrace();
    			}
			}

			void consumeToken(final String token) throws BillingException
    		{
    			// handlePurchaseData's optString yields an empty string when neither token key
    			// exists, and that token is rejected here.
    			if ((token == null) || token.isEmpty())
    				throw new BillingException("bad token");
    			try
    			{
    		        assert service != null;
    		        final String packageName = activity.getPackageName();
        			final int response = service.b(3, packageName, token);
        			// Any non-zero reply counts as a failure and goes to the catch in run.
        			if (response != 0)
        				throw new BillingException("bad response: " + response);
    			}
    			catch (final RemoteException e)
    			{
    				throw new BillingException(e);
    			}
    		}
    	};
    	consumeThread.start();
    }
	
	/**
	 * A missing RESPONSE_CODE is read as 0, the OK value. Integer is accepted as is, Long is
	 * narrowed to int, and any other type throws.
	 */
	private static int getResponseCode(final Bundle skuDetails)
	{
		final Object rc = skuDetails.get("RESPONSE_CODE");
		if (rc == null)
			return 0;
		else if (rc instanceof Integer)
			return (Integer)rc;
		else if (rc instanceof Long)
			return (int)((Long)rc).longValue();
		else
		{
			final String name = rc.getClass().getName();
			throw new IllegalStateException("Unexpected type for bundle response code: " + name);
		}
	}
	
	/**
	 * Same rules as the Bundle version, applied to the intent's extras.
	 */
	private static int getResponseCode(final Intent intent)
	{
		final Object rc = intent.getExtras().get("RESPONSE_CODE");
		if (rc == null)
			return 0;
		else if (rc instanceof Integer)
			return (Integer)rc;
		else if (rc instanceof Long)
			return (int)((Long)rc).longValue();
		else
		{
			final String name = rc.getClass().getName();
			throw new IllegalStateException("Unexpected type for intent response code: " + name);
		}
	}
	
	/**
	 * Linear search of the shared list by SKU. Returns the first match, or null when there is
	 * none.
	 */
	private static Purchase findPurchase(final String productId)
	{
		for (final Purchase purchase : purchases)
    	{
    		if (purchase.getSku().equals(productId))
    			return purchase;
    	}
    	return null;
	}
	
	/**
	 * Applies one SKU details entry (productId, price, title, description)
	 * to the matching purchase, or adds a new one.
	 * @param productDetails json product details data.
	 */
	private static void parseProductDetails(final String productDetails)
	{
	    // Entries with a known productId only get new price, title and description. Malformed JSON
	    // is printed and skipped, leaving the list unchanged.
	    try
	    {
	        final JSONObject object = new JSONObject(productDetails);
	        final String productId = object.optString("productId");
	        final String price = object.optString("price");
	        final String title = object.optString("title");
	        final String description = object.optString("description");

	        final Purchase purchase = findPurchase(productId);
	        if (purchase != null)
	        	purchase.setDetails(price, title, description);
	        else
	        	purchases.add(new Purchase(productId, price, title, description));
	    }
	    catch (final JSONException e)
	    {
	    	e.printStackTrace();
	    }
	}
	
	/**
	 * Handles one purchase data entry and its signature.
	 * @param purchaseData json purchase data.
	 */
	private void handlePurchaseData(final String purchaseData, final String purchaseDataSignature)
	{
    	try
    	{
			// purchaseState 0 counts as purchased. The token key is preferred over purchaseToken.
			// Success requires both the purchased state and a signature that verifies against
			// publicKey.
			final JSONObject object = new JSONObject(purchaseData);

	        // 商品ID
	        final String productId = object.optString("productId");
	        // 購入状態
	        final int state = object.optInt("purchaseState");
	        // コンテントを買ったかどうかフラグ
	        final boolean isPurchased = (state == 0);
	        // 消費用
	        final String token = object.optString("token", object.optString("purchaseToken"));

        	final Purchase purchase = findPurchase(productId);
        	final boolean verified = SignatureVerifier.verify(publicKey, purchaseData, purchaseDataSignature);
        	final boolean success = isPurchased && verified;
        	assert(purchase != null);
        	purchase.finishPurchase(success, token, this);
        }
        catch (final JSONException e)
        {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Details are queried first, so entries for the returned SKUs exist before the owned items are
	 * matched against the list. A RemoteException from either step is wrapped.
	 */
	private void refreshInventory(final ArrayList<String> skus) throws BillingException
	{
    	try
    	{
    		queryDetails(skus);
    		restorePurchases();
		}
    	catch (final RemoteException e)
    	{
    		throw new BillingException(e);
		}
	}
	
	private void queryDetails(final ArrayList<String> skus) throws BillingException, RemoteException
	{
    	// An empty SKU list skips the remote call entirely.
    	if (skus.isEmpty())
    		return;

    	final Bundle querySkus = new Bundle();
    	querySkus.putStringArrayList("ITEM_ID_LIST", skus);
    	assert service != null;
        final String packageName = activity.getPackageName();
    	final Bundle skuDetails = service.getSkuDetails(3, packageName, "inapp", querySkus);

		// A reply without DETAILS_LIST is treated as an error, and its response code is reported.
		if (!skuDetails.containsKey("DETAILS_LIST"))
		{
			final int r = getResponseCode(skuDetails);
			throw new BillingException("Bad Response: " + r);
		}
	
		final ArrayList<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
		assert details != null;
		for (final String productDetails : details)
		{
			parseProductDetails(productDetails);
		}
		return;
	}
	
	/**
	 * Pages through the owned items. Each call passes the previous reply's
	 * INAPP_CONTINUATION_TOKEN, starting from null, and the loop stops when a reply carries no
	 * token.
	 */
	private void restorePurchases() throws BillingException, RemoteException
	{
		String token = null;
		do
		{
	        assert service != null;
			final String packageName = activity.getPackageName();
		    final Bundle viewOwnedItems = service.getPurchases(3, packageName, "inapp", token);
		    
		    final int response = getResponseCode(viewOwnedItems);
		    if (response != 0)
		        throw new BillingException("getResponseCodeFromBundle error: " + response);
		    
		    if (!viewOwnedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
		    		|| !viewOwnedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
		            || !viewOwnedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
		        throw new BillingException("Bad Response");
		    
		    final ArrayList<String> signatures = viewOwnedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		    final ArrayList<String> purchaseDataLists = viewOwnedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		    
		    assert signatures != null;
		    assert purchaseDataLists != null;
		    
		    final int count = purchaseDataLists.size();
		    // Data and signatures are paired by index, and the count comes from the data list.
		    for (int i = 0; i < count; ++i)
		    {
		        final String purchaseData = purchaseDataLists.get(i);
		    	final String signature = signatures.get(i);
		    	
		        handlePurchaseData(purchaseData, signature);
		    }
		    
		    token = viewOwnedItems.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (token != null);
	}
	
	/**
	 * Falls back to one full refresh when the SKU is unknown. It still returns null if that
	 * refresh added no entry for the SKU.
	 */
	private Purchase getPurchase(final String productId)
	{
		Purchase purchase = findPurchase(productId);
		if (purchase == null)
		{
			refreshPurchases();
			purchase = findPurchase(productId);
		}
		return purchase;
	}
	
	/**
	 * Reads the array that savePurchases writes to files/purchases. Entries with a new SKU are
	 * appended, and known entries absorb the cached values through merge. A missing file or a read
	 * failure is silently ignored.
	 */
	private void loadPurchases()
	{
		try
		{
			final File filesDir = activity.getFilesDir();
			final InputStream bos = wrapInputStream(new FileInputStream(new File(filesDir + "/purchases")));
			final ObjectInput in = new ObjectInputStream(bos);
			try
			{
				// loading.
				final Object[] record = (Object[])in.readObject();
				final int count = record.length;
				for (int i = 0; i < count; ++i)
				{
					final Purchase purchase = (Purchase)record[i];
					final Purchase already = findPurchase(purchase.getSku());
					if (already == null)
						purchases.add(purchase);
					else
						already.merge(purchase);
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (final IOException e)
		{
			// nothing: cannot found resource
		}
		catch (final ClassNotFoundException e)
		{
			// nothing: cannot read resource
		}
	}
	
	/**
	 * Writes the whole shared list as one Object array, which matches the Object[] cast in
	 * loadPurchases. Transient Purchase fields such as the callback and the consumable flag are
	 * not stored. A write failure is only printed.
	 */
	private void savePurchases()
	{
		try
		{
			final File filesDir = activity.getFilesDir();
			final OutputStream bos = wrapOutputStream(new FileOutputStream(new File(filesDir + "/purchases")));
			final ObjectOutput out = new ObjectOutputStream(bos);
			try
			{
				out.writeObject(purchases.toArray());
			}
			finally
			{
				out.close();
			}
		}
		catch (final IOException e)
		{
			// cannot write resource
			e.printStackTrace();
		}
	}
	
	/**
	 * Reading and writing both go through StreamCipher with the same activity, so the two sides
	 * must stay paired.
	 */
	private InputStream wrapInputStream(final InputStream in)
	{
		return StreamCipher.decryptStream(activity, in);
	}
	
	private OutputStream wrapOutputStream(final OutputStream out)
	{
		return StreamCipher.encryptStream(activity, out);
	}
}
