/*
 * Displays a titled, scrollable list of pay items built from a JSON string and starts a payment
 * when a row is tapped. setItems first checks for an error message, then sends the JSON to one of
 * two builders. One builds a plain or prepaid-card list; the other builds a spec list with icons
 * and a country picker. Both turn JSON entries into row maps in the shared data field, create the
 * PayItemAdapter once, set its type and refresh it. The click listeners read data, region,
 * currency and the static selectCountry at tap time, build a JSON request and pass it to
 * UnionPayHelper.startPay. Choosing a new country in setCountry asks UnionPayHelper to reload the
 * spec items.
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
import android.widget.TextView;

import com.selnevex.macau.sea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayItemView extends RelativeLayout {

    /**
     * Rows currently shown. It is read by the click listeners when a row is tapped, so replacing
     * it also changes what later taps send.
     */
    List<Map<String, Object>> data;

    RecyclerView listView;

    PayItemAdapter adapter;

    /**
     * Region entries from the last spec list, each with "code" and "name". selectCountry indexes
     * into it.
     */
    JSONArray regions;

    /**
     * Static, so the chosen region index survives across instances. It stays -1 until a spec list
     * arrives.
     */
    private static int selectCountry = -1;

    /**
     * True when the last plain list ended with a prepaid-card row. In that mode only that row's
     * button starts a payment.
     */
    boolean prepaidcard;

    String currency;

    /**
     * Region string from the last plain list, sent with every plain-mode payment.
     */
    String region;

    /**
     * Static prefix joined to each spec item's icon path.
     */
    static String baseUrl;

    public PayItemView(Context context) {
        super(context);
        initView(context);
    }

    public void initView(Context context) {
        // Inflates the list layout into this view itself, so the findViewById calls below search
        // this view.
        View.inflate(context, R.layout.unionpay_item_list, this);
        TextView rightText = (TextView) findViewById(R.id.tv_right_activity_msg);
        rightText.setVisibility(View.INVISIBLE);
        TextView txtViewTitle = (TextView) findViewById(R.id.tv_center_activity_msg);
        txtViewTitle.setVisibility(View.INVISIBLE);

        listView = (RecyclerView) findViewById(R.id.ll_setting_listview);

        // The layout manager is built on AppActivity's static activity, which must be set before
        // this view is constructed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(AppActivity.activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);

        // Back button: empties the list before popping the view, so stale rows are not shown if
        // the view comes back.
        findViewById(R.id.rl_left_activity).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter!=null) {
                    // data is assigned before the adapter is ever created, so it is non-null
                    // whenever adapter is. The removal is reported with the old size before data
                    // is replaced.
                    adapter.notifyItemRangeRemoved(0,data.size());
                    data = new ArrayList<>();
                    adapter.setArrList(data);
                    adapter.notifyDataSetChanged();
                }
                UnionPayHelper.popView();
            }
        });
    }

    public void setItems(String strData){
        try {
            JSONObject jsonObject = new JSONObject(strData);
            // A "display" key means an error: its text is shown and the list is left unchanged.
            if(jsonObject.has("display")){
                String msg = jsonObject.getString("display");
                UnionPayHelper.showMessage("Error",msg);
                return;
            }
            //will update country info and region if jsonObject contain "regions"
            if(!jsonObject.has("regions")){
                setItemsNormal(jsonObject);
            }
            else{
                // Errors inside either builder are caught there, so a bad payload leaves the
                // previous rows in place.
                setItemsSpec(jsonObject);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setItemsNormal(JSONObject jsonObject){
        try {
            List<Map<String, Object>> items = new ArrayList<>();
            // Each entry must have itemId, price, name and priceTxt. getString throws on a missing
            // key, which aborts the whole update in the catch below.
            JSONArray list = jsonObject.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("normal", true);
                retMap.put("itemId", item.getString("itemId"));
                retMap.put("price", item.getString("price"));
                retMap.put("name", item.getString("name"));
                retMap.put("priceTxt", item.getString("priceTxt"));
                items.add(retMap);
            }
            // Reset on every call; the row order is items first, then the optional prepaid-card
            // button, then the optional tips row last.
            prepaidcard = false;
            if (jsonObject.has("prepaidcard") && jsonObject.getBoolean("prepaidcard")) {
                prepaidcard = true;
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("prepaidcard", true);
                items.add(retMap);
            }
            if (jsonObject.has("tips")) {
                String tips =  jsonObject.getString("tips");
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("tips", tips);
                items.add(retMap);
            }
            // Required: a payload without "region" throws here, after the rows are built but
            // before they are shown.
            region = jsonObject.getString("region");
            this.data = items;
            // The adapter and its listener are created only on the first list. Later calls just
            // swap the rows, so the listener set here stays for every later list this view shows.
            if(adapter==null) {
                adapter = new PayItemAdapter(data);
                listView.setAdapter(adapter);
                adapter.setOnItemClickListener(new PayItemAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Map<String, Object> exData = PayItemView.this.data.get(position);
                        // Tips rows never pay. A prepaid-card row always pays. An item row pays
                        // only when prepaidcard is false, so in card mode tapping an item does
                        // nothing.
                        if (exData!=null&&!exData.containsKey("tips")&&(exData.containsKey("prepaidcard")||!PayItemView.this.prepaidcard)) {
                            JSONObject retJson = new JSONObject();
                            try {
                                // The card button sends no item fields, only channel, currency and
                                // region.
                                if (!exData.containsKey("prepaidcard")) {
                                    for (String key : exData.keySet()) {
                                        retJson.put(key, exData.get(key));
                                    }
                                }
                                // Channel and currency come from PayMethodView's static state, not
                                // from the item.
                                retJson.put("mainChannel", PayMethodView.getMainChannel());
                                retJson.put("subChannel", PayMethodView.getSubChannel());
                                retJson.put("currency", PayMethodView.getCurrency());
                                retJson.put("region", region);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnionPayHelper.startPay(retJson.toString());
                        }
                    }
                });
            }
            // CARD mode hides the row arrows, because items cannot be tapped to pay in that mode.
            if (prepaidcard) {
                adapter.setAdapterType(PayItemAdapter.Adapter_Type.CARD);
            }
            else{
                adapter.setAdapterType(PayItemAdapter.Adapter_Type.NORMAL);
            }
            adapter.setArrList(data);
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setItemsSpec(JSONObject jsonObject){
        try {
            List<Map<String, Object>> items = new ArrayList<>();
            // Stored in a static field. Each icon below becomes baseUrl followed by the item's
            // icon path.
            baseUrl = jsonObject.getString("baseUrl");
            JSONArray list = jsonObject.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                Map<String, Object> retMap = new HashMap<>();
                retMap.put("normal", true);
                retMap.put("mainChannel", item.getString("mainChannel"));
                retMap.put("subChannel", item.getString("subChannel"));
                retMap.put("icon", baseUrl + item.getString("icon"));
                retMap.put("itemId", item.getString("itemId"));
                retMap.put("price", item.getString("price"));
                retMap.put("name", item.getString("name"));
                retMap.put("priceTxt", item.getString("priceTxt"));
                items.add(retMap);
            }
            prepaidcard = false;
            currency = jsonObject.getString("currency");
            regions = jsonObject.getJSONArray("regions");
            // The last region whose code matches nation (ignoring case) wins. If none match,
            // the first region is selected.
            selectCountry = 0;
            // Example: with region codes ["US", "MO"] and nation "mo", selectCountry ends as 1.
            for(int i=0;i<regions.length();i++){
                if(regions.getJSONObject(i).getString("code").equalsIgnoreCase(UnionPayHelper.nation)){
                    selectCountry = i;
                }
            }
            this.data = items;
            if(adapter==null) {
                adapter = new PayItemAdapter(data);
                listView.setAdapter(adapter);
                adapter.setOnItemClickListener(new PayItemAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Map<String, Object> exData = PayItemView.this.data.get(position);
                        if (exData!=null) {
                            JSONObject retJson = new JSONObject();
                            try {
                                // Every row key is copied, including mainChannel, subChannel, icon
                                // and the "normal" flag.
                                for (String key : exData.keySet()) {
                                    retJson.put(key, exData.get(key));
                                }
                                retJson.put("currency", currency);
                                // Uses the region chosen when the tap happens, so a country change
                                // in setCountry applies to later taps.
                                retJson.put("region", regions.getJSONObject(selectCountry).getString("code"));
                                // Overwrites the item's own "name" with UnionPayHelper.filter.
                                retJson.put("name", UnionPayHelper.filter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            UnionPayHelper.startPay(retJson.toString());
                        }
                    }
                });
            }
            // Spec lists show the right-hand header control, which is hidden in initView.
            TextView textView = ((TextView) findViewById(R.id.tv_right_activity_msg));
            textView.setVisibility(View.VISIBLE);
            LinearLayout button = (LinearLayout)findViewById(R.id.ll_right_activity_btn);
            // A new listener replaces the old one on each spec update. It reads the regions field
            // at tap time.
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(regions!=null) {
                        setCountry(regions);
                    }
                }
            });
            // SPEC type makes new item rows use SpecHolder, so their icons are loaded.
            adapter.setAdapterType(PayItemAdapter.Adapter_Type.SPEC);
            adapter.setArrList(data);
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Lists each region's "name" in a single-choice dialog. It recomputes the pre-checked index
     * from UnionPayHelper.nation, using the last matching code. Unlike setItemsSpec it does not
     * reset to 0 first, so the previous index stays when nothing matches.
     */
    public void setCountry (JSONArray list){
        try {
            String items[] = new String[list.length()];
            for(int i=0;i<list.length();i++){
                items[i] = list.getJSONObject(i).getString("name");
                if(list.getJSONObject(i).getString("code").equalsIgnoreCase(UnionPayHelper.nation)) {
                    selectCountry = i;
                }
            }
            final AlertDialog.Builder dlg = new AlertDialog.Builder(AppActivity.activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).setTitle("Select your country").setSingleChoiceItems(items, selectCountry, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    try {
                        // Picking the checked entry again just closes the dialog. A different pick
                        // stores its code as the new nation and asks UnionPayHelper to reload
                        // items for it.
                        if(which != selectCountry) {
                            // Reads the regions field rather than the list argument; the button
                            // only ever passes regions in.
                            JSONObject region = regions.getJSONObject(which);
                            if (region != null) {
                                UnionPayHelper.nation = region.getString("code");
                                UnionPayHelper.updateSpecialItem(UnionPayHelper.nation, UnionPayHelper.filter);
                            }
                            selectCountry = which;
                        }
                        // Dismissal is posted to the UI thread, as is show below, so both run
                        // there whatever thread calls in.
                        AppActivity.activity.runOnUiThread(new Runnable() {
                            public void run() {
                                dialog.dismiss();
                            }
                        });
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            dlg.setCancelable(true);
            AppActivity.activity.runOnUiThread(new Runnable() {
                public void run() {
                    dlg.show();
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sets and reveals the centre title, which initView hides until a title is given.
     */
    public void setTitle (String title){
        TextView txtViewTitle = (TextView)findViewById(R.id.tv_center_activity_msg);
        txtViewTitle.setText(title);
        txtViewTitle.setVisibility(View.VISIBLE);
    }
}
