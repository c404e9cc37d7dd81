/*
 * Builds a grid of channels from a ChannelList. Each cell shows the channel name, and a local icon
 * when the channel has no icon URL. getView stores the channel name as the cell's tag. onItemClick
 * reads that tag back to choose the next screen: the name "热点" opens ListTrendsListActivity, and
 * any other name opens ListChenbaoActivity. Both receive the name as the "intent_chenbao_catalog"
 * extra.
 */
package com.obdavio.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdavio.android.R;
import com.obdavio.android.model.ChannelList;
import com.obdavio.android.model.Channel;
import com.obdavio.android.ui.ListChenbaoActivity;
import com.obdavio.android.ui.ListTrendsListActivity;

/**
 * 沉饱的grid适配器.
 */

public final class ChenbaoGridAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private Activity activity;

	/**
	 * The caller's list, kept by reference. A null items list makes the grid empty.
	 */
	private ChannelList channels;

	public ChenbaoGridAdapter(Activity activity, ChannelList channels) {
		this.activity = activity;
		this.channels = channels;
	}

	@Override
	public int getCount() {
		return channels.items == null ? 0 : channels.items.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.items == null ? 0 : channels.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Channel channel = (Channel) getItem(position);
		// A new cell is inflated on every call. convertView is not reused.
		View v = LayoutInflater.from(activity).inflate(R.layout.grid_chenbao_item, null);
		TextView textview = (TextView) v.findViewById(R.id.textview_grid_chenbao_item);
		textview.setText(channel.name);
		// 没有图标地址时使用本地图标
		if (channel.icon.profileUrl == null || channel.icon.profileUrl.trim().equals("")) {
			ImageView iv = (ImageView) v.findViewById(R.id.imageview_grid_chenbao_item);
			iv.setImageResource(channel.iconId);
		}
		// The name is the only thing onItemClick reads, so it decides which activity opens.
		v.setTag(channel.name);
		return v;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The tag holds the channel name that getView stored on this cell.
		String itemValue = (String) view.getTag();
		if ("热点".equals(itemValue)) {
			Intent intent = new Intent(activity, ListTrendsListActivity.class);
			intent.putExtra("intent_chenbao_catalog", itemValue);
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(activity, ListChenbaoActivity.class);
			intent.putExtra("intent_chenbao_catalog", itemValue);
			activity.startActivity(intent);
		}
	}
}
