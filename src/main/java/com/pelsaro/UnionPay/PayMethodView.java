/*
 * Shows the list of payment channels built from a JSON reply and lets the user pick a channel or
 * change country. UnionPayHelper hands the reply string to setMethod, which turns it into row maps
 * for PayMethodAdapter and keeps the currency, base URL and the first region list it sees. Tapping
 * a channel row records its main and sub channel in statics and has UnionPayHelper slide to the
 * item page. Picking a new country in the dialog updates UnionPayHelper.nation and asks for a
 * fresh list, which comes back through setMethod.
 */
package com.pelsaro.UnionPay;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.selnevex.macau.sea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public class PayMethodView extends RelativeLayout {
	public static String baseUrl;
	
	/**
	 * Static, so the last tapped channel stays readable through getMainChannel and getSubChannel
	 * from outside this view.
	 */
	private static String chooseMainChannel;
	private static String chooseSubChannel;
	private static String currency;
	/**
	 * Index into regions of the checked country; -1 opens the dialog with nothing checked. Being
	 * static, it keeps the last choice across new instances.
	 */
	private static int selectCountry = -1;
	
	private LinearLayout countryLayout;
	RecyclerView listView;
	PayMethodAdapter adapter;
	/**
	 * Null until a reply carries "regions"; until then the country button does nothing.
	 */
	JSONArray regions;
	List<Map<String, Object>> data;
	
	public PayMethodView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		inflate(context, R.layout.unionpay_item_list, this);

		listView = (RecyclerView)findViewById(R.id.ll_setting_listview);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(AppActivity.activity);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLayoutManager(linearLayoutManager);

		findViewById(R.id.rl_left_activity).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				UnionPayHelper.popView();
			}
		});
		
		countryLayout = (LinearLayout)findViewById(R.id.ll_right_activity_btn);
		countryLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (regions != null)
					setCountry(regions);
			}
		});
	}
	
	/**
	 * The checked item is the entry whose "code" matches UnionPayHelper.nation ignoring case. For
	 * codes MY, ID, PH and nation "id" it is 1. If none matches, selectCountry keeps its earlier
	 * value. A failing lookup drops the dialog, since the catch below only logs.
	 */
	public void setCountry(JSONArray array) {
		try {
		String[] items= new String[array.length()];
		for (int i=0; i<array.length(); ++i) {
			items[i] = array.getJSONObject(i).getString("name");
			if (array.getJSONObject(i).getString("code").equalsIgnoreCase(UnionPayHelper.nation)) {
				selectCountry = i;
			}
		}
		final AlertDialog.Builder dlg = new AlertDialog.Builder(AppActivity.activity,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setTitle("Select your country")
				.setSingleChoiceItems(items, selectCountry, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, int which) {
						try {
							// Tapping the already checked country only closes the dialog. A new
							// pick stores its code, requests the method list for it, and moves
							// selectCountry so the next dialog checks it.
							if (which != selectCountry) {
								JSONObject region = regions.getJSONObject(which);
								if (region != null) {
									UnionPayHelper.nation = region.getString("code");
									UnionPayHelper.updateMethod(UnionPayHelper.nation,
											UnionPayHelper.filter);
								}
								selectCountry = which;
							}
							
							AppActivity.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialog.dismiss();
								}
							});							
						} catch (Exception e) {
							e.printStackTrace();
						}						
					}
				});
		dlg.setCancelable(true);
		AppActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dlg.show();
			}
		});		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A reply with "display" is an error; it is shown in a message box and the list is left as it
	 * was. Otherwise each "list" entry must hold all five keys read below, or the exception
	 * abandons the whole update.
	 */
	public void setMethod(String strData) {
		try {
			JSONObject jsonObject = new JSONObject(strData);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			if (jsonObject.has("display")) {
				String error = jsonObject.getString("display");
				UnionPayHelper.showMessage("Error", error);
			} else {
				if (jsonObject.has("currency")) {
					currency = jsonObject.getString("currency");
				}
				JSONArray jsonArray = jsonObject.getJSONArray("list");
				for (int i=0; i<jsonArray.length(); ++i) {
					JSONObject item = jsonArray.getJSONObject(i);
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("mainChannel", item.getString("mainChannel"));
					map.put("name", item.getString("name"));
					map.put("more", item.getDouble("more"));
					map.put("subChannel", item.getString("subChannel"));
					map.put("icon", item.getString("icon"));
					list.add(map);
				}
				// The tips text becomes one extra final row whose map holds only "tips".
				if (jsonObject.has("tips")) {
					String tips = jsonObject.getString("tips");
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("tips", tips);
					list.add(map);
				}
				
				// Only the first region list is kept; later replies cannot replace it.
				if (jsonObject.has("regions") && regions == null) {
					regions = jsonObject.getJSONArray("regions");
				}
				
				if (jsonObject.has("baseUrl")) {
					baseUrl = jsonObject.getString("baseUrl");
				}
				
				data = list;
				// The adapter and its click listener are made once. The listener reads the data
				// field at click time, so it sees the list set by the latest reply.
				if (adapter == null) {
					adapter = new PayMethodAdapter(data);

					adapter.setOnItemClickListener(new PayMethodAdapter.OnRecyclerViewItemClickListener() {
						@Override
						public void onItemClick(View view, int position) {
							Map<String, Object> item = data.get(position);
							// The tips row is not a channel, so tapping it does nothing.
							if (item != null && !item.containsKey("tips")) {
								chooseMainChannel = (String)item.get("mainChannel");
								chooseSubChannel = (String)item.get("subChannel");
								// Titles the item page with the channel name before sliding to it.
								PayItemView itemView = UnionPayHelper.getInstance().getPayItemView();
								if (itemView != null)
									itemView.setTitle((String) item.get("name"));
								UnionPayHelper.pushItemView(currency,
										chooseMainChannel, chooseSubChannel);
							}
						}
					});				
					listView.setAdapter(adapter);
				}
				adapter.setArrList(data);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null until a reply with "currency" has been handled.
	 */
	public static String getCurrency() {
		return currency;
	}	
	
	public static String getMainChannel() {
		return chooseMainChannel;
	}

	public static String getSubChannel() {
		return chooseSubChannel;
	}	
}
