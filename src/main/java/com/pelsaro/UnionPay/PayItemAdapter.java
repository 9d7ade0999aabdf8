/*
 * Shows the rows of one pay-item list in a RecyclerView, where each row is a Map whose keys decide
 * its kind: "normal" rows are pay items, "tips" rows show a note, and "prepaidcard" rows show a
 * pay button. getItemViewType maps those keys to ITEM_TYPE ordinals, and onCreateViewHolder turns
 * each ordinal into a holder. For item rows it also picks between MethodHolder and SpecHolder from
 * the adapter type. onBindViewHolder fills the holder and stores the row position as the clicked
 * view's tag. The adapter's own onClick reads that tag back and passes the position to the
 * registered listener.
 */
package com.pelsaro.UnionPay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnevex.macau.sea.R;
import com.pelsaro.imageLoader.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;

class PayItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Stays null until setOnItemClickListener is called, and onClick drops clicks while it is
     * null.
     */
    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    /**
     * Holds the list passed in by reference, so the owner must call a notify method after changing
     * or replacing it.
     */
    private List<Map<String, Object>> arrList = new ArrayList<>();

    private ImageLoader imageLoader;

    /**
     * Has no default, so it must be set before item rows are created or bound. onCreateViewHolder
     * chooses the holder class from it, and onBindViewHolder switches on it to set arrow
     * visibility.
     */
    private Adapter_Type adapterType;

    /**
     * The ordinals are the int view types shared by getItemViewType and onCreateViewHolder, so
     * reordering the constants renumbers both together.
     */
    public enum ITEM_TYPE {
        ITEM_METHOD,
        ITEM_TIPS,
        ITEM_BUTTON,
        ITEM_SPEC,
    }

    public enum Adapter_Type {
        NORMAL,
        CARD,
        SPEC,
    }

    /**
     * Item row for NORMAL and CARD lists; arrowView is the right-hand container whose visibility
     * follows the adapter type at bind time.
     */
    public static class MethodHolder extends RecyclerView.ViewHolder {

        public TextView nameText;

        public ImageView iconView;

        public TextView priceText;

        public LinearLayout arrowView;

        public MethodHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_pay_type_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_pay_type_icon);
            priceText = (TextView) itemView.findViewById(R.id.tv_pay_more_chip);
            arrowView = (LinearLayout) itemView.findViewById(R.id.ll_right);
        }
    }

    /**
     * Uses the same layout ids as MethodHolder. The separate class only lets onBindViewHolder tell
     * spec rows apart and load their icon.
     */
    public static class SpecHolder extends RecyclerView.ViewHolder {

        public TextView nameText;

        public ImageView iconView;

        public TextView priceText;

        public LinearLayout arrowView;

        public SpecHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_pay_type_name);
            iconView = (ImageView) itemView.findViewById(R.id.iv_pay_type_icon);
            priceText = (TextView) itemView.findViewById(R.id.tv_pay_more_chip);
            arrowView = (LinearLayout) itemView.findViewById(R.id.ll_right);
        }
    }

    /**
     * Clicks on this row are caught by the inner pay-now view, not the whole row, so the position
     * tag goes on buttonView.
     */
    public static class ButtonHolder extends RecyclerView.ViewHolder {

        public View buttonView;

        public ButtonHolder(View itemView) {
            super(itemView);
            buttonView = itemView.findViewById(R.id.tv_pay_now);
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
     * The list is kept by reference. The image loader is built from AppActivity's application
     * context, so that context must exist before any adapter is made.
     */
    public PayItemAdapter(List<Map<String, Object>> arrList) {
        this.arrList = arrList;
        imageLoader = new ImageLoader(AppActivity.getContext().getApplicationContext());
    }

    public void setAdapterType(Adapter_Type type) {
        adapterType = type;
    }

    public void setArrList(List<Map<String, Object>> arrList) {
        this.arrList = arrList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Tips rows need no click handling; item rows and the button both route clicks to this
        // adapter's onClick.
        if (viewType == ITEM_TYPE.ITEM_TIPS.ordinal()) {
            View view = View.inflate(parent.getContext(), R.layout.unionpay_item_note, null);
            holder = new TipsHolder(view);
        } else if (viewType == ITEM_TYPE.ITEM_METHOD.ordinal()) {
            View view = View.inflate(parent.getContext(), R.layout.unionpay_item_normal, null);
            // The holder class is fixed when a row is created, so a later setAdapterType call only
            // changes rows created after it. Reused holders keep their class.
            if (adapterType == Adapter_Type.SPEC) {
                holder = new SpecHolder(view);
                view.setOnClickListener(this);
            }
            else {
                holder = new MethodHolder(view);
                view.setOnClickListener(this);
            }
        } else {
            // Reached for ITEM_BUTTON and any view type other than tips or method.
            View view = View.inflate(parent.getContext(), R.layout.unionpay_pay_now, null);
            holder = new ButtonHolder(view);
            ((ButtonHolder)holder).buttonView.setOnClickListener(this);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Item rows need the "normal" key. The MethodHolder check comes before the SpecHolder
        // check, and each branch casts to its own holder type.
        Map<String, Object> data = arrList.get(position);
        if (data.containsKey("normal") && holder instanceof MethodHolder) {
            MethodHolder holder_t = (MethodHolder) holder;
            holder_t.nameText.setText((String) data.get("name"));
            holder_t.priceText.setText((String) data.get("priceTxt"));
            // Position tag read back by onClick; without it the click could not report which row
            // was pressed.
            holder_t.itemView.setTag(position);
            // NORMAL and SPEC lists show the right arrow. CARD hides it with INVISIBLE, which
            // keeps its space so row text stays aligned.
            switch (adapterType) {
                case NORMAL:
                    holder_t.arrowView.setVisibility(View.VISIBLE);
                    break;
                case CARD:
                    holder_t.arrowView.setVisibility(View.INVISIBLE);
                    break;
                case SPEC:
                    holder_t.arrowView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        else if(data.containsKey("normal") && holder instanceof  SpecHolder){
            SpecHolder holder_t = (SpecHolder) holder;
            holder_t.nameText.setText((String) data.get("name"));
            holder_t.priceText.setText((String) data.get("priceTxt"));
            holder_t.itemView.setTag(position);
            // Only spec rows load an icon; the value under "icon" is already the full URL.
            imageLoader.DisplayImage((String) data.get("icon"),holder_t.iconView);
        }
        else if(holder instanceof TipsHolder){
            TipsHolder holder_t = (TipsHolder) holder;
            // A tips row with no "tips" text is hidden but still takes its slot in the list.
            if (data.containsKey("tips")) {
                holder_t.itemView.setVisibility(View.VISIBLE);
                holder_t.contentText.setText((String) data.get("tips"));
            } else {
                holder_t.itemView.setVisibility(View.INVISIBLE);
            }
            holder_t.itemView.setTag(position);
        }
        else if (data.containsKey("prepaidcard") && holder instanceof ButtonHolder) {
            ButtonHolder holder_t = (ButtonHolder) holder;
            // The tag goes on buttonView, because that is where onCreateViewHolder attached the
            // click listener.
            holder_t.buttonView.setTag(position);
        }
    }

    @Override
    public int getItemCount() {
        return arrList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Keys are checked in order: "normal", then "tips", then "prepaidcard". A map holding both
        // "normal" and "tips" becomes an item row, and a map with none of them also falls back to
        // an item row.
        int ret = ITEM_TYPE.ITEM_METHOD.ordinal();
        Map<String, Object> data = arrList.get(position);
        if (data.containsKey("normal")) {
            ret = ITEM_TYPE.ITEM_METHOD.ordinal();
        } else if (data.containsKey("tips")) {
            ret = ITEM_TYPE.ITEM_TIPS.ordinal();
        } else if (data.containsKey("prepaidcard")) {
            ret = ITEM_TYPE.ITEM_BUTTON.ordinal();
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The view's tag is the int position set in onBindViewHolder, and it is unboxed here.
            mOnItemClickListener.onItemClick(v, (int) v.getTag());
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Implemented by the owning view to react to a tapped row by its index in the adapter's list.
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }
}
