/*
 * Runs a payment flow as pages in a ViewFlipper laid over the game activity, and passes requests
 * and replies between those pages and the JavaScript side. start and startSpecial settle on a
 * supported nation, build the flipper on the UI thread, show a spinner and ask JavaScript for data
 * through evalString on the GL thread. JavaScript answers through the on...Received methods, which
 * hide the spinner and hand the JSON to the flipper's current child, cast to the page expected at
 * that step. addView slides forward and sends the next request when the slide ends; popView slides
 * back or tears the flow down through clear. The flipper, nation, filter and progress dialog are
 * shared statics.
 */
package com.pelsaro.UnionPay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.selnevex.macau.sea.R;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class UnionPayHelper {
	/**
	 * Null before initView or initSpecView and after clear; every method that touches it assumes
	 * one of the init methods ran first.
	 */
	private static ViewFlipper viewFlipper;
	
	/**
	 * Supported nations; start and startSpecial fall back to the first entry for any other value.
	 */
	private static String[] nationCode = new String[]{"MY", "ID", "PH"};
	
	private static UnionPayHelper _instance = null;
	/**
	 * Makes the single shared instance on first use; all state it works on is static.
	 */
	public static UnionPayHelper getInstance() {
		if(_instance == null) {
			_instance = new UnionPayHelper();
		}
		
		return _instance;
	}
	
	/**
	 * Fixes the child order as method list 0, item page 1, web page 2; getPayItemView and the back
	 * test in doPopView rely on this order. Portrait is forced while the flow is open.
	 */
	public void initView() {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				viewFlipper = new ViewFlipper(AppActivity.activity);
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				viewFlipper.setLayoutParams(lParams);
				AppActivity.activity.getFrameLayout().addView(viewFlipper);
				
				PayMethodView payMethodView = new PayMethodView(AppActivity.activity);
				viewFlipper.addView(payMethodView);
				
				PayItemView payItemView = new PayItemView(AppActivity.activity);
				viewFlipper.addView(payItemView);
				
				PayWebView payWebView = new PayWebView(AppActivity.activity);
				viewFlipper.addView(payWebView);
			}
		});
	}
	
	/**
	 * Same as initView but without the method list, so the item page is child 0 and the web page
	 * child 1, and the item page opens with a fixed title.
	 */
	public void initSpecView() {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppActivity.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				viewFlipper = new ViewFlipper(AppActivity.activity);
				FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				viewFlipper.setLayoutParams(lParams);
				AppActivity.activity.getFrameLayout().addView(viewFlipper);
				
				PayItemView payItemView = new PayItemView(AppActivity.activity);
				viewFlipper.addView(payItemView);
				payItemView.setTitle("Payment Method");
				
				PayWebView payWebView = new PayWebView(AppActivity.activity);
				viewFlipper.addView(payWebView);
			}
		});
	}
	
	/**
	 * Restores landscape after initView set portrait and tells the JS side the flow ended. Any later
	 * use of viewFlipper needs a new initView.
	 */
	public void clear() {
		AppActivity.activity.getFrameLayout().removeView(viewFlipper);
		viewFlipper = null;
		AppActivity.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		AppActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				Cocos2dxJavascriptJavaBridge.evalString( "UnionPay.quit()");
			}
		});
	}
	
	static String nation;
	static String filter;
	static ProgressDialog dialog;
	public static void start(final String nation, final String filter) {
		boolean contain = false;
		for (String code : nationCode) {
			if (code.equals(nation)) {
				contain = true;
				break;
			}
		}
		// For "SG" or null the nation becomes "MY", since no entry equals it.
		UnionPayHelper.nation = contain ? nation:nationCode[0];
		UnionPayHelper.filter = filter;
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnionPayHelper.getInstance().initView();
				UnionPayHelper.showLoading();
				UnionPayHelper.updateMethod(UnionPayHelper.nation, filter);		
			}
		});
	}
	
	public static void startSpecial(final String nation, final String filter) {
		boolean contain = false;
		for (String code : nationCode) {
			if (code.equals(nation)) {
				contain = true;
				break;
			}
		}
		UnionPayHelper.nation = contain ? nation:nationCode[0];
		UnionPayHelper.filter = filter;
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UnionPayHelper.getInstance().initSpecView();
				UnionPayHelper.showLoading();
				UnionPayHelper.updateSpecialItem(UnionPayHelper.nation, filter);		
			}
		});
	}
	
	/**
	 * Shows the spinner, then builds the query on the GL thread, where the cocos2d JavaScript
	 * engine runs.
	 */
	public static void updateSpecialItem(final String nation, final String filter) {
		UnionPayHelper.showLoading();
		AppActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				String command = 
						"UnionPay.querySpecialItem(" + jsString(nation) + "," +
								jsString(filter) + ");";
				Cocos2dxJavascriptJavaBridge.evalString(command);
			}
		});
	}
	
	public static void updateMethod(final String nation, final String filter) {
		UnionPayHelper.showLoading();
		AppActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				String command = 
						"UnionPay.queryMethod(" + jsString(nation) + "," +
								jsString(filter) + ");";
				Cocos2dxJavascriptJavaBridge.evalString(command);
			}
		});
	}
	
	public static void updateItem(final String currency, 
			final String mainChannel, final String subChannel) {
		AppActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				String command = 
						"UnionPay.queryItem(" + jsString(currency) + "," +
									jsString(mainChannel) + ", " +
									jsString(subChannel) + ");";
				Cocos2dxJavascriptJavaBridge.evalString( command);
			}
		});
	}
	
	/**
	 * Turns a value into a quoted JSON string so it can sit in the JS call as a string literal;
	 * a"b becomes "a\"b", and null becomes the text "null" in quotes.
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}
	
	/**
	 * Called from JavaScript with the method list reply; the spinner goes away before the page is
	 * filled.
	 */
	public static void onMethodDataReceived(String data) {
		UnionPayHelper.hideLoading();
		UnionPayHelper.getInstance().setMethodData(data);
	}
	
	public void setMethodData(final String data) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Here the method list is the current page, as this reply only follows start or a
				// country change.
				PayMethodView payMethodView = (PayMethodView)viewFlipper.getCurrentView();
				if (payMethodView != null)
					payMethodView.setMethod(data);
			}
		});
	}
	
	public static void onSpecialItemDataReceived(String data) {
		UnionPayHelper.hideLoading();
		UnionPayHelper.getInstance().setSpecialItemData(data);
	}
	
	public void setSpecialItemData(final String data) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Under initSpecView the item page is child 0, so it is current when this reply
				// comes.
				PayItemView payItemView = (PayItemView)(viewFlipper.getCurrentView());
				if (payItemView != null)
					payItemView.setItems(data);
			}
		});
	}	
	
	public static void onItemDataReceived(String data) {
		UnionPayHelper.hideLoading();
		UnionPayHelper.getInstance().setItemData(data);
	}
	
	public void setItemData(final String data) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// This reply follows pushItemView, which already slid to the item page.
				PayItemView payItemView = (PayItemView)(viewFlipper.getCurrentView());
				if (payItemView != null)
					payItemView.setItems(data);
			}
		});
	}
	
	/**
	 * Slides to the next page; when the slide ends a spinner is shown and the items for the chosen
	 * channel are requested.
	 */
	public static void pushItemView(final String currency, 
			final String mainChannel, final String subChannel) {
		addView(true, new Runnable() {
			public void run() {
				updateItem(currency, mainChannel, subChannel);
			}
		});
	}
	
	/**
	 * Params are put into the JS call as they are, without quoting, so the caller must pass a
	 * valid JS expression such as JSON object text.
	 */
	public static void startPay(final String params) {
		UnionPayHelper.showLoading();			
		AppActivity.activity.runOnGLThread(new Runnable() {
			public void run() {
				String command = 
						"UnionPay.createPayUrl(" + params + ");";
				Cocos2dxJavascriptJavaBridge.evalString(command);
			}
		});
	}
	
	public static void onPayUrlReceived(String url) {
		pushWebView(url);
	}
	
	/**
	 * The failure reply should be JSON with "display"; if it does not parse or lacks the key, the
	 * exception text is shown instead.
	 */
	public static void onPayUrlFailed(String data) {
		UnionPayHelper.hideLoading();
		try {
			UnionPayHelper.showMessage("Error", 
					new JSONObject(data).getString("display"));
		} catch (Exception e) {
			UnionPayHelper.showMessage("Error", e.toString());
		}
	}
	
	public static void pushWebView(final String url) {
		addView(true, new Runnable() {
			public void run() {
				UnionPayHelper.getInstance().loadUrl(url);
			}
		});
	}
	
	public void loadUrl(final String url) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PayWebView payWebView = (PayWebView)(viewFlipper.getCurrentView());
				if (payWebView != null)
					payWebView.loadUrl(url);
			}
		});
	}
	
	public static void popView() {
		 UnionPayHelper.getInstance().doPopView();
	}
	
	/**
	 * Above the first page it slides back with the reverse animations, e.g. from the web page to
	 * the item page; on the first page it closes the whole flow.
	 */
	private void doPopView() {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View view = viewFlipper.getCurrentView();
				if (view != null) {
					if (viewFlipper.indexOfChild(view) > 0) {
						viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
								AppActivity.activity, R.anim.in_from_left));
						viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
								AppActivity.activity, R.anim.out_to_right));
						viewFlipper.showPrevious();
					} else {
						UnionPayHelper.getInstance().clear();
					}
				}
			}
		});
	}	
	
	/**
	 * Keeps at most one spinner: calls while one is up do nothing, and a single hideLoading
	 * removes it. It can't be cancelled, so it stays until hideLoading.
	 */
	public static void showLoading() {
		if (UnionPayHelper.dialog == null) {
			UnionPayHelper.dialog = new ProgressDialog(AppActivity.activity, 
					AlertDialog.THEME_HOLO_DARK);
			UnionPayHelper.dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			UnionPayHelper.dialog.setTitle("");
			UnionPayHelper.dialog.setMessage("Loading...");
			UnionPayHelper.dialog.setCancelable(false);
			UnionPayHelper.dialog.setIndeterminate(false);
	        UnionPayHelper.dialog.show();
		}
	}
	
	/**
	 * Clearing the field lets the next showLoading build a new dialog.
	 */
	static void hideLoading() {
		if (UnionPayHelper.dialog != null) {
			UnionPayHelper.dialog.dismiss();
			UnionPayHelper.dialog = null;
		}
	}	
	
	static void showMessage(final String title, final String content) {
		UnionPayHelper.showMessage(title, content, null);
	}
	
	/**
	 * Not cancelable, so only OK closes it, and the callback runs then.
	 */
	private static void showMessage(final String title, final String content, final Runnable callback) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppActivity.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.run();
						}
					}
				})
				.show();
			}
		});
	}
	
	/**
	 * Back key or an outside tap can dismiss this one without running either callback, since it
	 * stays cancelable.
	 */
	public static void showConfirm(final String title, final String content, 
			final Runnable okCallback, final Runnable cancelCallback) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppActivity.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (okCallback != null) {
							okCallback.run();
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancelCallback != null) {
							cancelCallback.run();
						}
					}
				})
				.show();				
			}
		});
	}
	
	public static void addView(boolean loading) {
		addView(loading, null);
	}
	
	public static void addView(boolean loading, Runnable callback) {
		UnionPayHelper.getInstance().doAddView(loading, callback);
	}
	
	/**
	 * Slides to the next child with right to left animations, then defers the spinner and callback
	 * until the slide ends, so requests start only once the new page is in place.
	 */
	private void doAddView(final boolean loading, final Runnable callback) {
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(
						AppActivity.activity, R.anim.in_from_right));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(
						AppActivity.activity, R.anim.out_to_left));
				viewFlipper.showNext();
				// Set within the same UI task as showNext, before the next frame draws the
				// animation, so the end event for this slide is still caught.
				viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
			            @Override
			            public void onAnimationStart(Animation animation) {

			            }

			            @Override
			            public void onAnimationEnd(Animation animation) {
			            	if (loading) {
			            		UnionPayHelper.showLoading();
			            	}
			            	
			            	if (callback != null)
			            		callback.run();
			            }

			            @Override
			            public void onAnimationRepeat(Animation animation) {

			            }
			        });
			}
		});
		
	}
	
	/**
	 * Index 1 is the item page only under initView's order.
	 */
	public PayItemView getPayItemView() {
		return (PayItemView)(viewFlipper.getChildAt(1));
	}
}
