/*
 * Lists trend names in ranked rows, gives the top three a styled numbered badge, and opens
 * ListTrendActivity for the tapped trend. The adapter reads and grows the same list it was given,
 * so appendTrends also changes the caller's list. getView reuses rows through a TrendViewHolder
 * kept in the view tag.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.Trend;
import com.obdavio.android.ui.ListTrendActivity;

import java.util.List;

/**
 * 由TextView组成的适配器类
 * 
 */
public final class TrendListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private List     trends;

    private Activity activity;

    private LayoutInflater inflater;

    public TrendListAdapter(List data, Activity activity) {
        trends = data;
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Needs a non-null, modifiable list; the new trends go after the existing ones, and the view
     * is then refreshed.
     */
    public final void appendTrends(List moreTrends) {
        trends.addAll(moreTrends);
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return trends == null ? 0 : trends.size();
    }

    @Override
    public final Object getItem(int position) {
        return trends == null ? null : trends.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        TrendViewHolder holder;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_trend_item, null);

            holder = new TrendViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.textview_list_trend_item_trendname);
            holder.rankView = (TextView) view.findViewById(R.id.textview_list_trend_item_position);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TrendViewHolder) view.getTag();
        }

        // 设置标签的排序
        holder.rankView.setText((position + 1) + "");

        // The rank set just before is the position plus one, so the first row reads 1 and position
        // 3 reads 4.
        holder.nameView.setText(((Trend) trends.get(position)).getName());

        // 对排名前三的标签做特殊的样式处理
        if (position == 0) {
            // Positions 0, 1 and 2 each get their own badge background, and position 3 onward
            // share one; every branch sets a background, so a recycled row never keeps a top-three
            // badge.
            holder.rankView.setBackgroundResource(R.drawable.bg_trend_list_1);
        } else if (position == 1) {
            holder.rankView.setBackgroundResource(R.drawable.bg_trend_list_2);
        } else if (position == 2) {
            holder.rankView.setBackgroundResource(R.drawable.bg_trend_list_3);
        } else {
            holder.rankView.setBackgroundResource(R.drawable.bg_trend_list_4);
        }

        // 奇偶行设置不同的背景
        if (position % 2 == 0) {
            // Even positions get the single selector and odd ones the double, which is the reverse
            // of the emoticon grid's pairing.
            view.setBackgroundResource(R.drawable.bt_selector_trend_list_single);
        } else {
            view.setBackgroundResource(R.drawable.bt_selector_trend_list_double);
        }

        return view;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        // The click position indexes trends directly, and only the trend's name is passed on under
        // intent_trend_catalog.
        Trend trend = (Trend) trends.get(position);

        Intent intent = new Intent(activity, ListTrendActivity.class);
        intent.putExtra("intent_trend_catalog", trend.getName());
        activity.startActivity(intent);
    }
}
