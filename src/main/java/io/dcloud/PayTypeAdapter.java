/*
 * Backs a list or grid of pay types with one TextView per entry, built in code with no layout
 * file. The owner changes the list, the orientation flag and the selected position through the
 * three setters, and each setter calls notifyDataSetChanged so the view redraws. getView reads all
 * three to set each cell's text, minimum height and colors.
 */
package io.dcloud;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sdk.pay.channel.PayTypeModel;

/**
 * Shows the pay types as centered text cells; the selected one is highlighted.
 */
public class PayTypeAdapter extends BaseAdapter {

    private static final int SELECTED_TEXT = 0xFFFFFFFF;
    private static final int SELECTED_BACKGROUND = 0xFF4894E8;
    private static final int NORMAL_TEXT = 0xFF333333;
    private static final int NORMAL_BACKGROUND = 0xFFF0F0F0;

    private final Context context;
    private List<PayTypeModel> payTypes;
    private boolean portrait;
    /**
     * -1 matches no position, so no cell is highlighted until setSelectedIndex is called. An index
     * past the end highlights nothing either.
     */
    private int selectedIndex = -1;

    public PayTypeAdapter(Context context, List<PayTypeModel> payTypes) {
        this.context = context;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.payTypes = payTypes != null ? payTypes : new ArrayList<PayTypeModel>();
    }

    public void setPayTypes(List<PayTypeModel> payTypes) {
        this.payTypes = payTypes != null ? payTypes : new ArrayList<PayTypeModel>();
        notifyDataSetChanged();
    }

    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return payTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return payTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView;
        // A recycled TextView keeps the gravity and padding it was given when created. That is why
        // only the height, text and colors below are set on every call.
        if (convertView instanceof TextView) {
            textView = (TextView) convertView;
        } else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            int padding = dp(8);
            textView.setPadding(padding, padding, padding, padding);
        }
        // This is reapplied to recycled views because the orientation flag may have changed. At
        // density 2.0 a portrait cell is at least 112 px tall and a landscape cell 88 px.
        textView.setMinHeight(dp(portrait ? 56 : 44));
        textView.setText(payTypes.get(position).getName());
        if (position == selectedIndex) {
            textView.setTextColor(SELECTED_TEXT);
            textView.setBackgroundColor(SELECTED_BACKGROUND);
        } else {
            textView.setTextColor(NORMAL_TEXT);
            textView.setBackgroundColor(NORMAL_BACKGROUND);
        }
        return textView;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounded to the nearest int; 8 dp at
        // density 1.5 gives 12 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
