/*
 * Wraps Google Play in-app billing through IabHelper as a singleton Payment subclass with static
 * entry points. init creates the helper and starts setup. On success it sets bIabSetup, queries
 * the inventory and consumes any owned purchase of the listed SKUs. pay runs doPay, which applies
 * the base-class guard, parses the product JSON and launches the purchase flow. The activity must
 * forward its results to onActivityResult so the helper can finish the flow. A completed purchase
 * is consumed before success is reported with its JSON and signature. Purchases fail until the
 * asynchronous setup has succeeded.
 */
package com.pelsaro.payment;

import android.content.Intent;
import android.util.Log;

import com.android.googleplay.util.IabHelper;
import com.android.googleplay.util.IabResult;
import com.android.googleplay.util.Inventory;
import com.android.googleplay.util.Purchase;
import com.android.googleplay.util.SkuDetails;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;

public class GooglePayment extends Payment
{
	private static boolean bIabSetup = false;
	private static final String TAG = "GooglePlayIAB";
	private static GooglePayment _instance = null;
	private static IabHelper mHelper;
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener;
	/**
	 * Request code for the purchase flow, which handleActivityResult matches when results are
	 * forwarded.
	 */
	static final int RC_REQUEST = 10001;
	
	public static GooglePayment getInstance()
   	{
       	if (_instance == null)
       	{
        	_instance = new GooglePayment();
       	}
       	return _instance;
   	}
   	
	public static void init(final String publicKey, final String skuList)
	{
		mHelper = new IabHelper(AppActivity.activity, publicKey);
		mHelper.enableDebugLogging(true);
		
		try {
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) 
				{
		            if (!result.isSuccess()) 
		            {
		            	Log.i(TAG, "初始化失败:" + result.getMessage());
		            	bIabSetup = false;
		            } 
		            else 
		            {
		            	Log.d(TAG, "初始化成功. 查询库存.");
		            	bIabSetup = true;
		            	mHelper.queryInventoryAsync(true, mGotInventoryListener);
		            }
		        }
			});
		} catch (Exception e) {
			// With the helper cleared, onActivityResult returns false and destroy does nothing.
			// bIabSetup stays false, so every doPay reports failure.
			mHelper = null;
			e.printStackTrace();
		}
		
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inv)
			{	
				if (result.isFailure()) 
				{
					Log.i(TAG, "查询库存失败："+ result.getMessage());
				}
				else
				{
					Log.i(TAG, "查询库存成功。");
					// skuList is comma-separated, e.g. "a,b" checks a and b. Each owned item is
					// consumed so it can be bought again.
					String skuL = skuList;
					String[] skuIds = skuL.split(",");
					for(String skuId : skuIds){
						SkuDetails details = inv.getSkuDetails(skuId);
						final Purchase purchase = inv.getPurchase(skuId);
						if (purchase != null) 
						{
							Log.i(TAG, "有未消耗的商品，立即消耗. Details:" + details);
							mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
								public void onConsumeFinished(Purchase purchase, IabResult result) 
								{
									Log.d(TAG, "消耗操作完成.产品为:" + purchase + ", 结果: " + result);
								}
							});
						}
						
					}
				}
			}
		};
	}
	
	public static void destroy()
	{
		if(mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
	}
	
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returns false when there is no helper, so the caller can treat the result as not handled
		// here.
		if(mHelper == null) return false;
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public static void pay(String productInfo)
	{
		getInstance().doPay(productInfo);
	}
	
	public static String getLastReceipt()
	{
		return getInstance().lastReceipt;
	}
	
	public static int getLastError()
	{
		return getInstance().lastError;
	}
	
	@Override
	public boolean doPay(String productInfo)
	{
		// The base class has already sent a failure event when it refuses, because a purchase is
		// in progress or productInfo is empty.
		if(!super.doPay(productInfo))
		{
			return false;
		}
		
		if(!bIabSetup)
		{
			Log.e(TAG, "Iab未初始化，无法支付。");
			sendEventFailure();
			return false;
		}
		
		try {
			// productInfo must be a JSON object with "payload" and "sku". A missing key throws,
			// and the catch below reports failure, which also clears curProductInfo set by the
			// base class.
			JSONObject productObj = new JSONObject(productInfo);
			final String payload = productObj.getString("payload");
			final String skuId = productObj.getString("sku");
			final IabHelper.OnIabPurchaseFinishedListener tempListener = new IabHelper.OnIabPurchaseFinishedListener() 
			{
				public void onIabPurchaseFinished(IabResult result, Purchase info) 
				{
		            Log.d(TAG, "购买操作完成:" + result + ", 购买的产品: " + info);	           
		            
		            if (result.isFailure()) 
		            {
		            	Log.e(TAG, "购买失败:" + result.getMessage());
		            	// Response -1005 is reported as a user cancel, and every other failure as
		            	// a common failure.
		            	if(result.getResponse() == -1005){
		            		GooglePayment.this.sendEventCancel();
		            	} else {
		            		GooglePayment.this.sendEventFailure();
		            	}
		                return;
		            }
		            
		            // Consume
		            mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
						public void onConsumeFinished(Purchase purchase, IabResult result) 
						{
							Log.d(TAG, "消耗操作完成.产品为:" + purchase + ", 结果: " + result);
							
							if (result.isFailure()) 
				            {
				            	Log.e(TAG, "消耗失败:" + result.getMessage());
				            	GooglePayment.this.sendEventFailure();
				            }
				            else
				            {
				            	try{
									JSONObject returnObj = new JSONObject();
									returnObj.put("data", purchase.getOriginalJson());
									returnObj.put("sign", purchase.getSignature());
									GooglePayment.this.sendEventSuccess(returnObj.toString());
								}catch(Exception e){
									e.printStackTrace();
									GooglePayment.this.sendEventFailure();
								}
				            }
						}
					});
		            
		        }
		    };
		    
		    mHelper.launchPurchaseFlow(AppActivity.activity, skuId, RC_REQUEST, tempListener, payload);
		    
		} catch (Exception e) {
			e.printStackTrace();
			sendEventFailure();
			return false;
		}
		// True means the flow was launched, not that the purchase succeeded.
		return true;
	}
}
