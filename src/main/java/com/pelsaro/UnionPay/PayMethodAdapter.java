/*
 * Shows a list of payment methods in a RecyclerView. Each row is a Map: one with a "tips" key
 * becomes a note row, and any other becomes a method row with a name, an icon and an optional
 * bonus chip. getItemViewType picks the row kind and onCreateViewHolder inflates the matching
 * layout. Only method rows get this adapter as click listener. onBindViewHolder stores each row's
 * position as its tag, and onClick passes it to the registered listener.
 */
package com.pelsaro.UnionPay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevex.macau.sea.R;
import com.pelsaro.imageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

class PayMethodAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    /**
     * Held by reference from the constructor or setArrList; the owner must notify the adapter
     * after changing it.
     */
    private List<Map<String, Object>> arrList = new ArrayList<>();

    private ImageLoader imageLoader;

    /**
     * The ordinals are the int view types; any row without a "tips" key is ITEM_METHOD.
     */
    public enum ITEM_TYPE {
        ITEM_METHOD,
        ITEM_TIPS,
    }

    /**
     * moreText is the "% More" chip, shown only when the row has a positive "more" value.
     */
    public static class MethodHolder extends RecyclerView.ViewHolder {

        public TextView nameText;

        public ImageView iconView;

        public TextView moreText;

        public MethodHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_pay_method_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_pay_method_icon);
            moreText = (TextView) itemView.findViewById(R.id.tv_pay_more_chip);
        }
    }

    public static class TipsHolder extends RecyclerView.ViewHolder {

        public TextView contentText;

        public TipsHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.text_pay_tips);
        }
    }

    /**
     * The image loader is built from AppActivity's application context, which must exist before
     * the adapter is created.
     */
    public PayMethodAdapter(List<Map<String, Object>> arrList) {
        this.arrList = arrList;
        imageLoader = new ImageLoader(AppActivity.getContext().getApplicationContext());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == ITEM_TYPE.ITEM_TIPS.ordinal()) {
            View view = View.inflate(parent.getContext(), R.layout.unionpay_item_note, null);
            holder = new TipsHolder(view);
        } else {
            View view = View.inflate(parent.getContext(), R.layout.unionpay_method_list_item, null);
            holder = new MethodHolder(view);
            view.setOnClickListener(this);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Map<String, Object> exData = arrList.get(position);

        // A "tips" key holding null still makes a tips row, and that row is hidden here.
        if (holder instanceof TipsHolder) {
            String tips = (String) exData.get("tips");
            if(tips != null) {
                ((TipsHolder) holder).itemView.setVisibility(View.VISIBLE);
                ((TipsHolder) holder).contentText.setText(tips);
                ((TipsHolder) holder).itemView.setTag(position);
            }
            else{
                ((TipsHolder) holder).itemView.setVisibility(View.INVISIBLE);
                ((TipsHolder) holder).itemView.setTag(position);
            }
        } else {
            ((MethodHolder) holder).nameText.setText((String) exData.get("name"));
            // A missing icon becomes "", so the request falls back to PayMethodView.baseUrl alone.
            String icon = (String) exData.get("icon");
            if(icon == null)
                icon = "";
            imageLoader.DisplayImage(PayMethodView.baseUrl + icon, ((MethodHolder) holder).iconView);
            // "more" must be a Double or absent; another numeric type would fail this cast.
            Double more = (Double) exData.get("more");
            if (more != null && more > 0 ) {
                ((MethodHolder) holder).moreText.setVisibility(View.VISIBLE);
                // The fraction is shown as a rounded percent, for example 0.25 gives "25% More"
                // and 0.125 gives Math.round(12.5) = 13, so "13% More".
                String txt = String.valueOf(Math.round(more * 100)) + "% More";
                ((MethodHolder) holder).moreText.setText(txt);
            } else{
                ((MethodHolder) holder).moreText.setVisibility(View.INVISIBLE);
            }
            ((MethodHolder) holder).itemView.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return arrList.size();
    }

    @Override
    public int getItemViewType(int position) {
        int ret = ITEM_TYPE.ITEM_METHOD.ordinal();
        Map<String, Object> exData = arrList.get(position);
        // A "tips" key alone decides the kind, even if its value is null.
        if (exData.containsKey("tips")) {
            ret = ITEM_TYPE.ITEM_TIPS.ordinal();
        }
        return ret;
    }

    public void setArrList(List<Map<String, Object>> arrList) {
        this.arrList = arrList;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position set in onBindViewHolder. Only method rows get this listener, so
        // tips rows never report clicks.
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
}
