/*
 * Shows the current trend list in a plain ListView. items is handed to the TrendListAdapter at
 * creation. loadData runs a TrendListTask on a background thread, and handleMessage either clears
 * items and appends the returned trends or toasts on error or no data. onScroll keeps the index of
 * the last visible row so onScrollStateChanged can tell when scrolling rests on the bottom row.
 */
package com.obdavio.android.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.obdavio.android.R;
import com.obdavio.android.adapter.TrendListAdapter;
import com.obdavio.android.model.Range;
import com.obdavio.android.task.TrendListTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists trends. Each time scrolling stops at the last row, another TrendListTask starts and its
 * results replace the list.
 */
public class ListTrendsListActivity extends AbstractActivity
		implements View.OnClickListener, AbsListView.OnScrollListener {

	private List items = new ArrayList();

	private TrendListAdapter adapter;

	private Thread loadThread;

	private ListView listView;

	private ImageView backButton;

	private Range pageInfo = new Range();

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.imageview_list_trend_back:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_trend);
		backButton = (ImageView) findViewById(R.id.imageview_list_trend_back);
		listView = (ListView) findViewById(R.id.listview_list_trend);
		adapter = new TrendListAdapter(items, this);
		listView.setAdapter(adapter);

		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(adapter);
		listView.setOnScrollListener(this);

		loadData();
	}

	/**
	 * Skips the request while a previous TrendListTask thread is alive, so repeated rests on the
	 * bottom start at most one load at a time.
	 */
	private void loadData() {
		if (loadThread == null || !loadThread.isAlive()) {
			loadThread = new Thread(new TrendListTask(this, handler));
			loadThread.start();
		}
	}

	@Override
	public final void handleMessage(Message msg) {
		// No loading dialog is shown or dismissed on this screen; failures only toast.
		switch (msg.what) {
			case 4:
				Toast.makeText(this, R.string.trend_error, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(this, R.string.trend_no_data, Toast.LENGTH_SHORT).show();
				break;
			case 0:
				ArrayList trends = (ArrayList) msg.getData().getSerializable("bundle_rec_content");
				// Every load returns the whole hourly list, so it replaces what the adapter shows.
				items.clear();
				adapter.appendTrends(trends);
				break;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (view.getId() == R.id.listview_list_trend) {
			// For first 12, visible 8 and total 20 this stores start 19 and end 20, the state in
			// which an idle scroll calls loadData.
			pageInfo.start = firstVisibleItem + visibleItemCount - 1;
			pageInfo.end = totalItemCount;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			case SCROLL_STATE_FLING:
				break;
			case SCROLL_STATE_IDLE:
				if (view.getId() == R.id.listview_list_trend && pageInfo.start == pageInfo.end - 1) {
					loadData();
				}
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				break;
		}
	}
}
