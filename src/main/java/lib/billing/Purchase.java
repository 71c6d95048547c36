/*
 * Holds one in-app product's store details, consume token and purchased flag, and relays outcomes
 * to an optional callback. Billing creates, merges and serializes these objects. callback and
 * consumable are transient, so cached copies are read back without them.
 */
package lib.billing;

import java.io.Serializable;

public final class Purchase implements Serializable
{
	public static interface PurchaseCallback
	{
		public void onResult(boolean succeeded);
	}
	
	private static final long serialVersionUID = -3659877432709010622L;

	private transient PurchaseCallback callback = null;
	private String mPrice = null;
	private String mTitle = null;
	private String mDescription = null;
	
	private final String mSku;

	private String mToken = null;
	private boolean mIsPurchased = false;
	private transient boolean consumable;
	
	Purchase(final String sku, final String price, final String title, final String description)
	{
		mSku = sku;
		consumable = false;
		
		setDetails(price, title, description);
	}

	public Purchase(final String sku, final boolean consumable, final PurchaseCallback callback)
	{
		mSku = sku;
		this.consumable = consumable;
		
		this.callback = callback;
	}
	
	public String getSku()
	{
		return mSku;
	}

	public boolean isPurchased()
	{
		return mIsPurchased;
	}
	
	String getToken()
	{
		return mToken;
	}

	/**
	 * Copies only what the other entry actually has: non-null strings and callback, and flags that
	 * are true. A flag that is already true is never cleared here.
	 */
	void merge(final Purchase another)
	{
		if (another.callback != null)
			callback = another.callback;
		if (another.mToken != null)
			mToken = another.mToken;
		if (another.mPrice != null)
			mPrice = another.mPrice;
		if (another.mToken != null)
			mToken = another.mToken;
		if (another.mTitle != null)
			mTitle = another.mTitle;
		if (another.mDescription != null)
			mDescription = another.mDescription;
		if (another.mIsPurchased == true)
			mIsPurchased = true;
		if (another.consumable == true)
			consumable = true;
	}
	
	void setDetails(final String price, final String title, final String description)
	{
		mPrice = price;
		mTitle = title;
		mDescription = description;
		return;
	}
	
	/**
	 * A consumable item goes to Billing.consume, whose outcome arrives later through notifyResult.
	 * Other items report the flag directly to the callback, if one is set.
	 */
	void finishPurchase(final boolean isPurchased, final String token, final Billing billing)
	{
		if (isPurchased)
			mIsPurchased = true;
		if (token != null)
			mToken = token;

        if (consumable)
        	billing.consume(this);
        else if (callback != null)
			callback.onResult(isPurchased);
	}
	
	/**
	 * A successful consume clears the purchased flag, so isPurchased turns false and notifyOwned
	 * stays silent for this item.
	 */
	void notifyResult(final boolean succeeded)
	{
		if (succeeded)
			mIsPurchased = false;

		callback.onResult(succeeded);
	}
	
	void notifyOwned()
	{
		if (mIsPurchased && (callback != null))
			callback.onResult(true);
	}
}
