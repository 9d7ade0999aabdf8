/*
 * Tracks one purchase at a time through curProductInfo, records the outcome in lastReceipt and
 * lastError, and reports it as a GameEvent string. Subclasses call doPay first and end each
 * purchase with one of the sendEvent methods, which clear the busy state. selectPay separately
 * shows a chooser of payment types and reports the pick through EVT_PAYMENT_SELECTED.
 */
package com.pelsaro.payment;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pelsaro.game.GameEvent;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;

public class Payment 
{
	public static final int PAYMENT_ERROR_NONE = 0;
	public static final int PAYMENT_ERROR_COMMON = 1;
	public static final int PAYMENT_ERROR_PROCESSING = 2;
	public static final int PAYMENT_ERROR_INVALID_PRODUCT = 3;
	public static final int PAYMENT_ERROR_CUSTOM = 100;

	public String curProductInfo;
	public String lastReceipt;
	/**
	 * Null until the first outcome is reported.
	 */
	public Integer lastError;

	public boolean doPay(String productInfo)
	{
        boolean stat = true;

		// A non-empty curProductInfo means a purchase is still running, so a second request fails
		// with PROCESSING.
		if(curProductInfo != null && curProductInfo.length() > 0)
		{
			sendEventFailure(PAYMENT_ERROR_PROCESSING);
			stat = false;
		}
		else if(productInfo == null || productInfo.length() == 0)
		{
			sendEventFailure(PAYMENT_ERROR_INVALID_PRODUCT);
			stat = false;
		}
		else
		{
			curProductInfo = productInfo;
			lastReceipt = null;
		}
		
        return stat;
	}
	
	public void sendEventCancel()
	{
		curProductInfo = null;
		lastError = PAYMENT_ERROR_NONE;
		GameEvent.send("EVT_PAYMENT_CANCELLED");
	}
	
	public void sendEventSuccess(String receipt)
	{
		curProductInfo = null;
		lastReceipt = receipt;
		lastError = PAYMENT_ERROR_NONE;
		GameEvent.send("EVT_PAYMENT_SUCCESS");
	}
	
	public void sendEventFailure()
	{
		sendEventFailure(PAYMENT_ERROR_COMMON);
	}
	
	public void sendEventFailure(int error)
	{
		lastError = error;
		
		// A PROCESSING failure keeps curProductInfo, so the purchase already running stays marked
		// as busy.
		if(error != PAYMENT_ERROR_PROCESSING)
		{
			curProductInfo = null;
		}
		
		GameEvent.send("EVT_PAYMENT_FAILURE");
	}
	
	private static String lastSelectPay;
	/**
	 * payTypes is a JSON array of objects with "display" and "name". Returns 1 once the dialog is
	 * posted and 0 on a parse error. The tapped index selects the matching entry's "name", or
	 * "Cancel" if that entry has no name, and getLastSelectPay returns it after
	 * EVT_PAYMENT_SELECTED.
	 */
	public static int selectPay(String payTypes, String title)
	{
		int stat = 0;

		try
		{
			final JSONArray array = new JSONArray(payTypes);
			String[] chooseList = new String[array.length()];
			for(int i = 0; i < array.length(); ++i)
			{
				chooseList[i] = array.getJSONObject(i).getString("display");
			}
	
			final AlertDialog.Builder dlg = new AlertDialog.Builder(AppActivity.activity).setTitle(title).setItems(chooseList, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					try 
					{
						lastSelectPay = array.getJSONObject(which).getString("name");
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						lastSelectPay = "Cancel";
					}
					
					GameEvent.send("EVT_PAYMENT_SELECTED");
				}
			});
	
			dlg.setCancelable(false);
			AppActivity.activity.runOnUiThread(new Runnable() 
			{
				public void run()
				{
					dlg.show();
				}
			});
			
			stat = 1;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			stat = 0;
		}
		
		return stat;
	}
	
	public static String getLastSelectPay()
	{
		return lastSelectPay;
	}
}
